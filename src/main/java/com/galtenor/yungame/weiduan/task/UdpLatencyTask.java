/*
 * Measures UDP latency to one host. Each of count probes sends ten copies of a two-byte datagram
 * to port 1234 from a fresh socket and times the wait for the first reply. Each probe adds one
 * entry to the NetworkLatency, Integer.MAX_VALUE when no reply came within timeoutMs or anything
 * failed.
 */
package com.galtenor.yungame.weiduan.task;

import android.util.Log;

import com.galtenor.yungame.weiduan.beans.config.NetworkLatency;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpLatencyTask extends AsyncTask<NetworkLatency> {

    private static final String TAG = "lbclda:UdpLatency";

    private String host;

    private final int count;

    private final int timeoutMs;

    private final int id;

    NetworkLatency result = new NetworkLatency();

    public UdpLatencyTask(String host, int id, int count, int timeoutMs) {
        this(host,id,count,timeoutMs,true);
    }

    public UdpLatencyTask(String host, int id, int count, int timeoutMs, boolean spliteHost) {
        Log.d(TAG, "ping:" + host + " udpCount:" + count + " timeOut:" + timeoutMs + "needChangeIpFormat : " + spliteHost);
        this.host = host;
        this.id = id;
        this.count = count;
        this.timeoutMs = timeoutMs;
        // Same bracket trimming as TcpLatencyTask: "[host]" becomes "host", and null stays null.
        if (spliteHost) {
            this.host = trimBrackets(host);
        }
    }

    private String trimBrackets(String trimFromString) {
        String result = null;
        if (trimFromString != null) {
            result = trimFromString.substring(1, trimFromString.length() - 1);
        }
        return result;
    }

    private int sendUdpProbe() {
        int latency = Integer.MAX_VALUE;
        try (DatagramSocket dSocket = new DatagramSocket()) {
            // Bounds only receive(); with no reply it throws SocketTimeoutException and the probe
            // keeps MAX_VALUE.
            dSocket.setSoTimeout(timeoutMs);
            byte[] sendData = "ok".getBytes();
            InetAddress ipAddress = InetAddress.getByName(host);
            DatagramPacket send = new DatagramPacket(sendData, sendData.length, ipAddress, 1234);

            Log.d(TAG, "udp: " + host + " send: ok");
            //send 10 times
            long startTime = System.currentTimeMillis();

            // The clock starts before the sends, so the latency includes sending all ten
            // datagrams, and the first reply to any of them ends the wait.
            dSocket.send(send);
            dSocket.send(send);
            dSocket.send(send);
            dSocket.send(send);
            dSocket.send(send);
            dSocket.send(send);
            dSocket.send(send);
            dSocket.send(send);
            dSocket.send(send);
            dSocket.send(send);

            // The reply is read into the two-byte send buffer, so a longer datagram is cut to two
            // bytes, which affects only the logged text.
            DatagramPacket receivePacket = new DatagramPacket(sendData, sendData.length);
            dSocket.receive(receivePacket);
            Log.d(TAG, " receiver udp: " + host + " result: " + new String(receivePacket.getData(), 0, receivePacket.getLength()));
            // For example, 5000 ms on the clock before sending and a reply at 5037 ms give 37.
            latency = (int) (System.currentTimeMillis() - startTime);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
        return latency;
    }
    @Override
    public NetworkLatency call() {
        result.setIp(host);
        result.setLatency(1);
        result.setRegion(id);
        // Probes run one after another, so count 4 with timeoutMs 500 and no replies takes about 2
        // s.
        for (int i = 0; i < count; i++) {
            int ping = sendUdpProbe();
            result.addPing(ping);
        }
        return result;
    }
}
