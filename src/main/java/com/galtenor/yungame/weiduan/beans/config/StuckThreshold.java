/*
 * Reads three integer thresholds from a JSON object and exposes them through getters and setters.
 * The sample above gives rttStuck 68, rtt2Stuck 112 and lossStuck 18.
 */
package com.galtenor.yungame.weiduan.beans.config;

import org.json.JSONException;
import org.json.JSONObject;

public class StuckThreshold {
    private int rttStuck;
    private int rtt2Stuck;
    private int lossStuck;

    /**
     * {"rttstuck":68,"rtt2stuck":112,"lossstuck":18}
     */
    public static StuckThreshold fromJson(String json) {
        StuckThreshold rtt = new StuckThreshold();
        try {
            JSONObject jsonObject = new JSONObject(json);
            // Keys are read in this order, and the first missing or non-integer one stops parsing,
            // so the later thresholds stay 0. The error is printed and the partly filled object is
            // returned.
            rtt.setRttStuck(jsonObject.getInt("rttstuck"));
            rtt.setRtt2Stuck(jsonObject.getInt("rtt2stuck"));
            rtt.setLossStuck(jsonObject.getInt("lossstuck"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rtt;
    }

    public int getRttStuck() {
        return rttStuck;
    }

    public void setRttStuck(int rttStuck) {
        this.rttStuck = rttStuck;
    }

    public int getRtt2Stuck() {
        return rtt2Stuck;
    }

    public void setRtt2Stuck(int rtt2Stuck) {
        this.rtt2Stuck = rtt2Stuck;
    }

    public int getLossStuck() {
        return lossStuck;
    }

    public void setLossStuck(int lossStuck) {
        this.lossStuck = lossStuck;
    }

    @Override
    public String toString() {
        // rtt2Stuck is printed in quotes, while the other two appear as bare numbers.
        return "StuckThreshold{" +
                "mRttSuck=" + rttStuck +
                ", mRtt2Stuck='" + rtt2Stuck + '\'' +
                ", mLossStuck=" + lossStuck +
                '}';
    }
}
