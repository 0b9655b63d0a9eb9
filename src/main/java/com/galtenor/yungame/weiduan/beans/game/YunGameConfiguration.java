/*
 * Mutable settings for one cloud-game session: target package, server address, port and token,
 * display size and density, delay, bitrate, device id, stream mode, game type and an extra
 * StreamConfig. Each field has its own setter and getter, except screenOrientation, which has only
 * a setter, and gameType, which has only a getter.
 */
package com.galtenor.yungame.weiduan.beans.game;

import com.galtenor.yungame.weiduan.beans.config.StreamConfig;

public class YunGameConfiguration {

    private String packageName;
    private String address;
    private int port;
    private String token;
    /**
     * Written through setScreenOrientation but has no getter; toString is the only place that
     * reads it.
     */
    private int screenOrientation;
    private int displayWidth;
    private int displayHeight;
    private int displayDp;
    private int delay;
    //码率
    private int bitrate;
    //终端唯一标识
    private String uuid;
    //游戏模式，默认 0
    private int streamMode = 0;
    /** Nothing sets the game type yet, so it reads 0. */
    private int gameType;
    /**
     * Null until setExtra runs; getExtra hands back the same reference it was given.
     */
    private StreamConfig extra;

    public StreamConfig getExtra() {
        return extra;
    }

    public void setExtra(StreamConfig extra) {
        this.extra = extra;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setScreenOrientation(int screenOrientation) {
        this.screenOrientation = screenOrientation;
    }

    public int getDisplayWidth() {
        return displayWidth;
    }

    public void setDisplayWidth(int displayWidth) {
        this.displayWidth = displayWidth;
    }

    public int getDisplayHeight() {
        return displayHeight;
    }

    public void setDisplayHeight(int displayHeight) {
        this.displayHeight = displayHeight;
    }

    public int getDisplayDp() {
        return displayDp;
    }

    public void setDisplayDp(int displayDp) {
        this.displayDp = displayDp;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }


    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getGameType() {
        return gameType;
    }

    public int getStreamMode() {
        return streamMode;
    }

    /**
     * Accepts any int with no range check, so the default of 0 holds only until this is called.
     */
    public void setStreamMode(int streamMode) {
        this.streamMode = streamMode;
    }

    @Override
    public String toString() {
        // Lists only package, address, port, orientation, display size, density and delay; token,
        // bitrate, uuid, stream mode, game type and extra never appear in the string.
        return "YunGameConfiguration{" +
                "packageName='" + packageName + '\'' +
                ", address='" + address + '\'' +
                ", port=" + port +
                ", screenOrientation=" + screenOrientation +
                ", displayWidth=" + displayWidth +
                ", displayHeight=" + displayHeight +
                ", displayDp=" + displayDp +
                ", delay=" + delay +
                '}';
    }
}
