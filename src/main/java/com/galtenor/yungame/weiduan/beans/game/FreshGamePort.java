/*
 * Mutable holder for the token, address, port, cloud model and bitrate offset of a new connection,
 * filled through setters and read back through getters.
 */
package com.galtenor.yungame.weiduan.beans.game;

/**
 * 换区/换游戏所需的新连接参数。
 */
public class FreshGamePort {
    private String freshToken;
    private String freshIp;
    private int freshPort;
    private String cloudModel;
    /**
     * Starts at 0, so an object whose offset is never set reports no offset; the other fields stay
     * null or 0 until their setters run.
     */
    private int bitrateOffset = 0;

    public String getFreshToken() {
        return freshToken;
    }

    public void setFreshToken(String freshToken) {
        this.freshToken = freshToken;
    }

    public String getFreshIp() {
        return freshIp;
    }

    public void setFreshIp(String freshIp) {
        this.freshIp = freshIp;
    }

    public int getFreshPort() {
        return freshPort;
    }

    public void setFreshPort(int freshPort) {
        this.freshPort = freshPort;
    }

    public String getCloudModel() {
        return cloudModel;
    }

    public void setCloudModel(String cloudModel) {
        this.cloudModel = cloudModel;
    }

    public int getBitrateOffset() {
        return bitrateOffset;
    }

    public void setBitrateOffset(int bitrateOffset) {
        this.bitrateOffset = bitrateOffset;
    }

    @Override
    public String toString() {
        // Every value, the two ints included, is wrapped in single quotes, so port 8080 prints as
        // freshPort='8080'; the labels for cloud model and offset start with a capital letter.
        return "FreshGamePort{" +
                "freshToken='" + freshToken + '\'' +
                ", freshIp='" + freshIp + '\'' +
                ", CloudModel='" + cloudModel + '\'' +
                ", BitrateOffset='" + bitrateOffset + '\'' +
                ", freshPort='" + freshPort + '\'' +
                '}';
    }
}
