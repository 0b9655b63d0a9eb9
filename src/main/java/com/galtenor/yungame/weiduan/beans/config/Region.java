/*
 * Describes a region read from one JSON object: its id, a list of addresses, and the ping count
 * and timeout. The setters guard the last two, so the defaults of 3 and 400 remain when a value is
 * out of range.
 */
package com.galtenor.yungame.weiduan.beans.config;

import com.galtenor.yungame.weiduan.utils.CloudUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Region {
    private int regionId;
    private List<String> ips;
    private int pingTimes = 3;
    private int pingTimeout = 400;

    public static Region fromJson(JSONObject jsonObject) {
        Region region = new Region();
        try {
            region.setRegionId(jsonObject.getInt("regid"));
            // CloudUtils.parseList turns the address string into a list.
            region.setIps(CloudUtils.parseList(jsonObject.getString("ip")));
            // Keys are read in order, so a missing pingTimes stops parsing before pingTimeout.
            // Both then keep their defaults, while the id and ips are already set.
            region.setPingTimes(jsonObject.getInt("pingTimes"));
            region.setPingTimeout(jsonObject.getInt("pingTimeout"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return region;
    }

    public int getPingTimes() {
        return pingTimes;
    }

    public void setPingTimes(int pingTimes) {
        // Only counts above 1 are kept, so 1 or 0 leaves the previous value, which is 3 by
        // default.
        if (pingTimes > 1) {
            this.pingTimes = pingTimes;
        }
    }

    public int getPingTimeout() {
        return pingTimeout;
    }

    public void setPingTimeout(int pingTimeout) {
        // Only timeouts above 100 are kept, so 100 leaves 400 while 500 replaces it.
        if (pingTimeout > 100) {
            this.pingTimeout = pingTimeout;
        }
    }

    public int getRegionId() {
        return regionId;
    }

    public void setRegionId(int regionId) {
        this.regionId = regionId;
    }

    public List<String> getIps() {
        return ips;
    }

    public void setIps(List<String> ips) {
        this.ips = ips;
    }

    @Override
    public String toString() {
        return "Region{" +
                "mRegion=" + regionId +
                ", mIps=" + ips +
                ", pingTimes=" + pingTimes +
                ", pingTimeout=" + pingTimeout +
                '}';
    }
}
