/*
 * Parses a JSON object describing one region into its id, a single ping address and a list of
 * addresses.
 */
package com.galtenor.yungame.weiduan.beans.config;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FastRegion {
    private int regionId;
    private String fastIp;
    private List<String> ips;

    /**
     * {"regid":4,"pingip":"...",
     * "ip":['127.0.0.1,127.0.0.1,127.0.0.1,']}
     */
    public static FastRegion fromJson(String result) {
        FastRegion fastRegion = new FastRegion();
        try {
            JSONObject jsonObject = new JSONObject(result);
            fastRegion.setRegionId(jsonObject.getInt("regid"));
            fastRegion.setFastIp(jsonObject.getString("pingip"));
            // Each array element is stored as it is, without splitting. The sample above, whose
            // array holds one comma-joined string, yields a one-element list.
            JSONArray ipJson = jsonObject.getJSONArray("ip");
            List<String> allIps = new ArrayList<>();
            for (int i = 0; i < ipJson.length(); i++) {
                allIps.add(ipJson.getString(i));
            }
            // The list is attached only after the whole array is read, so a parse error leaves ips
            // null instead of partly filled. An earlier error, such as a missing regid, also
            // leaves fastIp null.
            fastRegion.setIps(allIps);
        } catch (JSONException e) {
            // Errors are printed and the partly filled object is returned, so callers get no
            // exception for bad JSON.
            e.printStackTrace();
        }
        return fastRegion;
    }

    public int getRegionId() {
        return regionId;
    }

    public void setRegionId(int regionId) {
        this.regionId = regionId;
    }

    public String getFastIp() {
        return fastIp;
    }

    public void setFastIp(String fastIp) {
        this.fastIp = fastIp;
    }

    public void setIps(List<String> ips) {
        this.ips = ips;
    }

    @Override
    public String toString() {
        return "FastRegion{" +
                "fastRegionId=" + regionId +
                ", fastIp='" + fastIp + '\'' +
                ", ips=" + ips +
                '}';
    }
}
