/*
 * Holds ping results for one address and region: a growing list of ping values and an integer
 * latency field, which PingStats.copyFrom reads as a category.
 */
package com.galtenor.yungame.weiduan.beans.config;

import java.util.ArrayList;
import java.util.List;

public class NetworkLatency {
    private String ip;
    private int region;
    /**
     * Starts empty and only grows. getPings returns this same list, so changes made through it are
     * seen here.
     */
    private List<Integer> pings = new ArrayList<>();
    private int latency;

    public String getIp() {
        return ip;
    }

    public List<Integer> getPings() {
        return pings;
    }

    public void addPing(Integer value) {
        pings.add(value);
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setRegion(int region) {
        this.region = region;
    }

    public int getRegion() {
        return region;
    }

    public int getLatency() {
        return latency;
    }

    public void setLatency(int latency) {
        this.latency = latency;
    }

    @Override
    public String toString() {
        return "NetworkLatency{" +
                "mIp='" + ip + '\'' +
                ", mRegion=" + region +
                ", pings=" + pings +
                '}';
    }

    /**
     * Unlike toString, this leaves out the field prefixes and ends with "; ", so several entries
     * can be appended back to back. Neither string includes latency.
     */
    public String toDebugString() {
        return "{" +
                "Ip=" + ip +
                ", Region=" + region +
                ", pings=" + pings +
                "}; ";
    }
}
