/*
 * Holds one frame's onFrame arguments. The byte array is kept by reference, so later writes to it
 * show through here.
 */
package com.galtenor.yungame.weiduan.beans.game;

/**
 * A remote video frame kept until its decoder exists.
 */
public class VideoFrameData {
    public byte[] data;
    public boolean keyFrame;
    public boolean codecConfig;
    public long timestamp;

    public VideoFrameData(byte[] data, boolean keyFrame, boolean codecConfig, long timestamp) {
        this.data = data;
        this.keyFrame = keyFrame;
        this.codecConfig = codecConfig;
        this.timestamp = timestamp;
    }
}
