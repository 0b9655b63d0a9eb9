/*
 * Turns a map from region id to lists of NetworkLatency into a JSON array string, either with raw
 * per-address ping lists or with entries grouped by address and split into tcpPing and udpPing
 * lists. buildPingMap picks one of the two formats, cleans the text, logs it when Settings.enabled
 * is set, and returns it as the value of a new map. The static methods keep no shared state.
 */
package com.galtenor.yungame.weiduan.beans.request;

import android.util.Log;

import com.galtenor.yungame.weiduan.beans.config.NetworkLatency;
import com.galtenor.yungame.weiduan.beans.config.PingStats;
import com.galtenor.yungame.weiduan.config.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 将各区域的 ping 结果拼装为上报参数。
 */
public class PingResult {

    private List<Object> resultRegions;

    /**
     * Builds one object per map key holding regid and, when that key's list is not null, an ips
     * array whose items pair an ip with its getPings values in order; a null list yields an object
     * with regid only. The map itself must not be null, and region order follows its own key
     * iteration. A JSONException stops the loop, prints the trace and returns whatever was already
     * appended.
     */
    public static String toPingJson(Map<Integer, List<NetworkLatency>> networkLatencies) {
        JSONArray jArray = new JSONArray();
        try {
            for (Integer rid : networkLatencies.keySet()) {
                JSONObject jObject = new JSONObject();
                jObject.put("regid", rid);
                List<NetworkLatency> latencies = networkLatencies.get(rid);
                if (latencies != null) {
                    JSONArray jArrayIps = new JSONArray();
                    for (NetworkLatency networkLatency : latencies) {
                        JSONObject jObjectIps = new JSONObject();
                        jObjectIps.put("ip", networkLatency.getIp());
                        JSONArray jArrayPing = new JSONArray();
                        for (int ping : networkLatency.getPings()) {
                            jArrayPing.put(ping);
                        }
                        jObjectIps.put("ping", jArrayPing);
                        jArrayIps.put(jObjectIps);
                    }
                    jObject.put("ips", jArrayIps);
                }
                jArray.put(jObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jArray.toString();
    }

    /**
     * Same region loop as toPingJson, but each list first goes through groupByIp, so an address
     * appears once per region. tcpPing comes from getPrimaryPings and udpPing from
     * getSecondaryPings; either key is left out, not written empty, when its list is null.
     */
    public static String toPingResultJson(Map<Integer, List<NetworkLatency>> networkLatencies) {
        JSONArray jArray = new JSONArray();
        try {
            for (Integer rid : networkLatencies.keySet()) {
                JSONObject jObject = new JSONObject();
                jObject.put("regid", rid);
                List<NetworkLatency> latencies = networkLatencies.get(rid);
                if (latencies != null) {
                    List<PingStats> stats = groupByIp(latencies);
                    JSONArray jArrayIps = new JSONArray();
                    for (PingStats networkLatency : stats) {
                        JSONObject jObjectIps = new JSONObject();
                        jObjectIps.put("ip", networkLatency.getIp());
                        List<Integer> pTcpPings = networkLatency.getPrimaryPings();
                        if (pTcpPings != null) {
                            JSONArray jArrayPing = new JSONArray();
                            for (int ping : pTcpPings) {
                                jArrayPing.put(ping);
                            }
                            jObjectIps.put("tcpPing", jArrayPing);
                        }
                        List<Integer> pUdpPings = networkLatency.getSecondaryPings();
                        if (pUdpPings != null) {
                            JSONArray jArrayPing = new JSONArray();
                            for (int ping : pUdpPings) {
                                jArrayPing.put(ping);
                            }
                            jObjectIps.put("udpPing", jArrayPing);
                        }
                        jArrayIps.put(jObjectIps);
                    }
                    jObject.put("ips", jArrayIps);
                }
                jArray.put(jObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jArray.toString();
    }

    /**
     * Keeps one PingStats per distinct ip and passes every latency with that ip to its copyFrom,
     * in input order. For addresses A, B, A the result has two entries, and A's PingStats receives
     * copyFrom twice. The returned order is HashMap iteration order, not input order.
     */
    private static List<PingStats> groupByIp(List<NetworkLatency> latencies) {
        Map<String, PingStats> statsMap = new HashMap<>();
        for (NetworkLatency latency : latencies) {
            PingStats pingStats = statsMap.get(latency.getIp());
            if (pingStats == null) {
                pingStats = new PingStats();
            }
            pingStats.copyFrom(latency);
            statsMap.put(latency.getIp(), pingStats);
        }
        List<PingStats> results = new ArrayList<>();
        for (String ip : statsMap.keySet()) {
            results.add(statsMap.get(ip));
        }
        return results;
    }

    /**
     * Shortcut for the raw format, so the single key in its map is calcu_ping.
     */
    public static Map<String, String> toPingMap(Map<Integer, List<NetworkLatency>> networkLatencies) {
        return buildPingMap(networkLatencies, false);
    }

    public static Map<String, String> buildPingMap(Map<Integer, List<NetworkLatency>> networkLatencies, boolean resultFormat) {
        Map<String, String> params = new HashMap<>();
        // The replace removes each two-character sequence of a backslash followed by a double
        // quote, so an escaped quote inside a JSON string value, e.g. a\"b, becomes ab.
        String pingJson = (resultFormat ? toPingResultJson(networkLatencies) : toPingJson(networkLatencies)).replace("\\\"", "");
        if (Settings.enabled) Log.d("lbcldaPingRes", "pingJson : " + pingJson);
        // The map always holds exactly one entry: ping_result for the grouped format, calcu_ping
        // for the raw one.
        if (resultFormat) {
            params.put("ping_result", pingJson);
        } else {
            params.put("calcu_ping", pingJson);
        }
        return params;
    }

    @Override
    public String toString() {
        return "PingResult{" +
                "mResultRegions=" + resultRegions +
                '}';
    }
}
