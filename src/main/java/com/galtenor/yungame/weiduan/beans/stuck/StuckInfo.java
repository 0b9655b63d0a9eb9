/*
 * Carries the result of one stuck window from StuckDetector to its listener: the averages of loss,
 * RTT and RTT2 over 10 samples, a stuck type code, and a current bitrate.
 */
package com.galtenor.yungame.weiduan.beans.stuck;

public class StuckInfo {

    /**
     * Stays 0 unless a caller sets it; StuckDetector never does.
     */
    private int currentBitrate;

    private int avgRtt;

    private int avgRtt2;

    private int avgLoss;

    /**
     * StuckDetector sets 1 for loss plus RTT or RTT2, 3 for loss alone and 4 for RTT or RTT2
     * alone; 0 until set.
     */
    private int stuckType;

    public int getCurrentBitrate() {
        return currentBitrate;
    }

    public void setCurrentBitrate(int currentBitrate) {
        this.currentBitrate = currentBitrate;
    }

    public int getAvgRtt() {
        return avgRtt;
    }

    public void setAvgRtt(int avgRtt) {
        this.avgRtt = avgRtt;
    }

    public int getAvgRtt2() {
        return avgRtt2;
    }

    public void setAvgRtt2(int avgRtt2) {
        this.avgRtt2 = avgRtt2;
    }

    public int getAvgLoss() {
        return avgLoss;
    }

    public void setAvgLoss(int avgLoss) {
        this.avgLoss = avgLoss;
    }

    public int getStuckType() {
        return stuckType;
    }

    public void setStuckType(int stuckType) {
        this.stuckType = stuckType;
    }

    @Override
    public String toString() {
        return "StuckInfo{" +
                "currentBitrate=" + currentBitrate +
                ", avgRTT=" + avgRtt +
                ", avgRTT2=" + avgRtt2 +
                ", avgLoss=" + avgLoss +
                ", stuckType=" + stuckType +
                '}';
    }
}
