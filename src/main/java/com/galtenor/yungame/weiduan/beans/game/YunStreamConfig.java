/*
 * Mutable holder for four stream settings, bitrate mode, bitrate, frame rate and I-frame interval,
 * read and written through plain accessors.
 */
package com.galtenor.yungame.weiduan.beans.game;

public class YunStreamConfig {
    /**
     * All four fields start at -1 rather than 0, so a value never passed to its setter reads as
     * -1, and toString shows it that way.
     */
    private int bitrateMode = -1;
    private int bitrate = -1;
    private int fps = -1;
    private int iframeInterval = -1;

    public int getBitrateMode() {
        return bitrateMode;
    }

    public void setBitrateMode(int bitrateMode) {
        this.bitrateMode = bitrateMode;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public int getFps() {
        return fps;
    }

    public void setFps(int fps) {
        this.fps = fps;
    }

    public int getIframeInterval() {
        return iframeInterval;
    }

    public void setIframeInterval(int iframeInterval) {
        this.iframeInterval = iframeInterval;
    }

    @Override
    public String toString() {
        return "YunStreamConfig{" +
                "bitrateMode=" + bitrateMode +
                ", bitrate=" + bitrate +
                ", fps=" + fps +
                ", iframeInterval=" + iframeInterval +
                '}';
    }
}
