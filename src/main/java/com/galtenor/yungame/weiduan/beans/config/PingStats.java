/*
 * Extends NetworkLatency with two separate ping lists, which are filled by copying from another
 * latency record.
 */
package com.galtenor.yungame.weiduan.beans.config;

import java.util.List;

public class PingStats extends NetworkLatency {
    private List<Integer> primaryPings = null;
    private List<Integer> secondaryPings = null;

    public List<Integer> getPrimaryPings() {
        return primaryPings;
    }

    public List<Integer> getSecondaryPings() {
        return secondaryPings;
    }

    public void setPrimaryPings(List<Integer> primaryPings) {
        this.primaryPings = primaryPings;
    }

    public void setSecondaryPings(List<Integer> secondaryPings) {
        this.secondaryPings = secondaryPings;
    }

    /**
     * Copies region and ip, then hands over the source's pings list itself, not a copy. Latency 2
     * sets primaryPings, 1 sets secondaryPings, and any other value sets neither. This object's
     * inherited pings and latency are not touched, and calling this twice, with latency 2 and then
     * 1, fills both lists.
     */
    public void copyFrom(NetworkLatency networkLatency) {
        this.setRegion(networkLatency.getRegion());
        this.setIp(networkLatency.getIp());

        if (networkLatency.getLatency() == 2) {
            this.setPrimaryPings(networkLatency.getPings());
        } else if (networkLatency.getLatency() == 1) {
            this.setSecondaryPings(networkLatency.getPings());
        }
    }
}
