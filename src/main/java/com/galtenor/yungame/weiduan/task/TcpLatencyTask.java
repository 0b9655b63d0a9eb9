/*
 * Measures TCP latency to one host. Each of count probes opens a fresh socket to port 1234, sends
 * two bytes and times the wait until the first read returns. The results go into one
 * NetworkLatency, one entry per probe, with Integer.MAX_VALUE for a probe that failed or timed
 * out.
 */
package com.galtenor.yungame.weiduan.task;

import android.util.Log;

import com.galtenor.yungame.weiduan.beans.config.NetworkLatency;
import com.galtenor.yungame.weiduan.config.Settings;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TcpLatencyTask extends AsyncTask<NetworkLatency> {

    private static final String TAG = "lbclda:TcpLatency";

    private String host;

    private final int count;

    private final int timeoutMs;

    private final int id;

    /**
     * Created with the task and filled by call(); since a task runs only once, it is filled only
     * once.
     */
    NetworkLatency result = new NetworkLatency();

    public TcpLatencyTask(String host, int id, int count, int timeoutMs) {
        this(host, id, count, timeoutMs, true);
    }

    public TcpLatencyTask(String host, int id, int count, int timeoutMs, boolean spliteHost) {
        Log.d(TAG, "ping:" + host + " udpCount:" + count + " timeOut:" + timeoutMs + "needChangeIpFormat:" + spliteHost);
        this.host = host;
        this.id = id;
        this.count = count;
        this.timeoutMs = timeoutMs;
        // With the flag, which the four-argument constructor always sets, the host's first and
        // last characters are dropped, so "[host]" becomes "host".
        if (spliteHost) {
            this.host = trimBrackets(host);
        }
    }

    /**
     * Expects at least two characters; null stays null.
     */
    private String trimBrackets(String trimFromString) {
        String result = null;
        if (trimFromString != null) {
            result = trimFromString.substring(1, trimFromString.length() - 1);
        }
        return result;
    }

    private int sendTcpProbe() {
        // Stays Integer.MAX_VALUE unless the whole exchange succeeds, because any exception skips
        // the measurement.
        int latency = Integer.MAX_VALUE;
        try (Socket socket = new Socket()) {
            long startTime = System.currentTimeMillis();
            if (Settings.enabled) {
                Log.i(TAG, "================start build tcp connect : " + host + " ==============");
            }
            byte[] sendData = "ok".getBytes();
            InetAddress ipAddress = InetAddress.getByName(host);
            // The connect and the read are each bounded by timeoutMs; the connect is excluded from
            // the latency.
            socket.connect(new InetSocketAddress(ipAddress, 1234), timeoutMs);
            socket.setSoTimeout(timeoutMs);
            if (Settings.enabled) {
                Log.i(TAG, "================build tcp connected " + host + "  spend : " + (System.currentTimeMillis() - startTime) + " ms ==============");
                Log.i(TAG, "================send tcp data==============");
            }
            long sendStamp = System.currentTimeMillis();
            socket.getOutputStream().write(sendData);
            byte[] receiveData = new byte[1024];
            // Blocks until data arrives, the stream ends or the read times out. A timeout throws
            // and leaves MAX_VALUE, while end of stream (-1) still counts as a reply because
            // length is only logged.
            int length = socket.getInputStream().read(receiveData);
            if (Settings.enabled) {
                Log.d(TAG, "===================== receiver tcp: " + host + " result length: " + length + " =========================");
            }
            // For example, a write at 1000 ms and the first bytes read at 1042 ms give 42.
            latency = (int) (System.currentTimeMillis() - sendStamp);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
        if (Settings.enabled) {
            Log.i(TAG, "================receive " + host + " tcp data spend : " + latency + " ms==============");
        } else {
            Log.i(TAG, "sendTcpDataAndReceiver : " + host + " spend:" + latency);
        }
        return latency;
    }
    @Override
    public NetworkLatency call() {
        result.setIp(host);
        result.setLatency(2);
        result.setRegion(id);
        // Probes run one after another. With count 3 and timeoutMs 1000, a host that accepts the
        // connection but never replies can take about 6 s: a connect plus a read timeout per
        // probe, plus name lookup.
        for (int i = 0; i < count; i++) {
            int ping = sendTcpProbe();
            result.addPing(ping);
        }
        Log.i(TAG, "call : " + result);
        return result;
    }
}
