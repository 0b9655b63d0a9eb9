/*
 * Collects the parameters of one video stream: address, token, display size and density, bitrate
 * settings and frame rate. It is filled mainly by copyFrom from a game configuration and by
 * individual setters. Frame rate and hardware decode are resolved at read time, because the nested
 * extra configuration, when present, can override the local values. toString builds its one-line
 * summary through getFps, so the logged fps is the resolved value rather than the stored default.
 */
package com.galtenor.yungame.weiduan.beans;

import com.galtenor.yungame.weiduan.beans.game.YunGameConfiguration;

public class StreamConfig {
    private String ip;

    private String token;
    private int width;
    private int height;
    private int dpi;
    private int port;
    private int delay;
    private String packageName;
    private int bitrate;
    private int boot;
    private int bitrateMode;
    /**
     * Defaults used until setReleaseTime and setDefaultFps are called.
     */
    private int releaseTime = 270;
    private int defaultFps = 30;
    private String cloudModel;
    private int bitrateOffset = 0;
    private boolean hardwareDecode = false;
    /**
     * Written with its full package because it is a different class from this StreamConfig. It is
     * null until copyFrom runs, and then it takes whatever the configuration's getExtra returns.
     */
    private com.galtenor.yungame.weiduan.beans.config.StreamConfig extraConfig;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getBitrateMode() {
        return bitrateMode;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getDpi() {
        return dpi;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public void setBoot(int boot) {
        this.boot = boot;
    }

    public int getBoot() {
        return boot;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setBitrateMode(int bitrateMode) {
        this.bitrateMode = bitrateMode;
    }

    public int getReleaseTime() {
        return releaseTime;
    }

    public void setReleaseTime(int releaseTime) {
        this.releaseTime = releaseTime;
    }

    public String getCloudModel() {
        return cloudModel;
    }

    public void setCloudModel(String cloudModel) {
        this.cloudModel = cloudModel;
    }

    public int getBitrateOffset() {
        return this.bitrateOffset;
    }

    public void setBitrateOffset(int bitrateOffset) {
        this.bitrateOffset = bitrateOffset;
    }

    public com.galtenor.yungame.weiduan.beans.config.StreamConfig getExtraConfig() {
        return extraConfig;
    }

    /**
     * Overwrites every copied field. Note the mapping: cloudModel comes from the uuid, and
     * bitrateOffset from the stream mode. bitrate, boot, bitrateMode, releaseTime, defaultFps and
     * hardwareDecode are left untouched.
     */
    public void copyFrom(YunGameConfiguration yunGameConfiguration) {
        this.width = yunGameConfiguration.getDisplayWidth();
        this.height = yunGameConfiguration.getDisplayHeight();
        this.ip = yunGameConfiguration.getAddress();
        this.dpi = yunGameConfiguration.getDisplayDp();
        this.port = yunGameConfiguration.getPort();
        this.packageName = yunGameConfiguration.getPackageName();
        this.token = yunGameConfiguration.getToken();
        this.delay = yunGameConfiguration.getDelay();
        this.extraConfig = yunGameConfiguration.getExtra();
        this.cloudModel = yunGameConfiguration.getUuid();
        this.bitrateOffset = yunGameConfiguration.getStreamMode();
    }

    @Override
    public String toString() {
        return " ip: '" + ip + '\'' +
                " Width: " + width +
                " Height: " + height +
                " Port: " + port +
                " Delay: " + delay +
                " Package: '" + packageName + '\'' +
                " Bitrate: " + bitrate +
                " Boot: " + boot +
                " fps: " + this.getFps() +
                " CloudModel: " + this.getCloudModel() +
                " BitrateOffset: " + this.getBitrateOffset() +
                " BitrateMode: " + bitrateMode;
    }

    /**
     * Values outside 1 to 60 are ignored and the previous value stays, so setDefaultFps(0) or
     * setDefaultFps(90) leaves the default of 30.
     */
    public void setDefaultFps(int defaultFps) {
        if (defaultFps > 0 && defaultFps <= 60) {
            this.defaultFps = defaultFps;
        }
    }

    /**
     * An extra frame rate of exactly 30 is treated the same as having no extra config. With
     * defaultFps 45, an extra value of 30 yields 45, while an extra value of 60 yields 60.
     */
    public int getFps() {
        if (extraConfig != null) {
            if (extraConfig.getVideoFps() != 30) {
                return extraConfig.getVideoFps();
            } else {
                return this.defaultFps;
            }
        }
        return this.defaultFps;
    }

    public void setHardwareDecode(boolean hardWareDecode) {
        this.hardwareDecode = hardWareDecode;
    }

    /**
     * When the extra config's low delay flag is true, that flag is returned as the result. When it
     * is false, or there is no extra config, the value from setHardwareDecode decides, and that
     * value starts as false.
     */
    public boolean isHardwareDecodeEnabled() {
        if (extraConfig != null) {
            if (extraConfig.isEnableLowDelayMode()) {
                return extraConfig.isEnableLowDelayMode();
            } else {
                return this.hardwareDecode;
            }
        }
        return this.hardwareDecode;
    }
}
