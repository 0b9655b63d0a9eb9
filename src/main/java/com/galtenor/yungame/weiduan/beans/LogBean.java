/*
 * Mutable holder for connection, token and video stream fields, such as address, port, stream
 * type, bitrate and frame rate, exposed through plain getters and setters with no validation or
 * derived values.
 */
package com.galtenor.yungame.weiduan.beans;

public class LogBean {
    /**
     * The status is kept as free text, so any string the caller passes is stored unchanged.
     */
    private String currentYunGameStatus;
    private String ip;
    /**
     * Stays 0 until setPort is called, and no range check is made.
     */
    private int port;
    /**
     * Two separate tokens are kept. Neither setter checks for null or empty values, and the
     * getters return whatever was last set.
     */
    private String yunToken;
    private String serverToken;
    private String uuid;
    private String branch;
    /**
     * False until set; nothing in this class probes the device.
     */
    private boolean deviceSupportH265;
    private String videoStreamType;
    /**
     * Bitrate and fps both default to 0 until set, so a reader cannot tell an unset value from a
     * real zero.
     */
    private int originBitrate;
    private int fps;

    public String getCurrentYunGameStatus() {
        return currentYunGameStatus;
    }

    public void setCurrentYunGameStatus(String currentYunGameStatus) {
        this.currentYunGameStatus = currentYunGameStatus;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getYunToken() {
        return yunToken;
    }

    public void setYunToken(String yunToken) {
        this.yunToken = yunToken;
    }

    public String getServerToken() {
        return serverToken;
    }

    public void setServerToken(String serverToken) {
        this.serverToken = serverToken;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public boolean isDeviceSupportH265() {
        return deviceSupportH265;
    }

    public void setDeviceSupportH265(boolean deviceSupportH265) {
        this.deviceSupportH265 = deviceSupportH265;
    }

    public String getVideoStreamType() {
        return videoStreamType;
    }

    public void setVideoStreamType(String videoStreamType) {
        this.videoStreamType = videoStreamType;
    }

    public int getOriginBitrate() {
        return originBitrate;
    }

    public void setOriginBitrate(int originBitrate) {
        this.originBitrate = originBitrate;
    }

    public int getFps() {
        return fps;
    }

    public void setFps(int fps) {
        this.fps = fps;
    }

}
