/*
 * Turns the integer code into an enum; every unknown code falls back to none instead of throwing.
 */
package com.galtenor.yungame.weiduan.beans.game;

/**
 * Operations of onRemoteCameraPreviewOp: 1 blits the camera preview into a texture; any other
 * value is none.
 */
public enum RemoteCameraPreviewSubOp {
    Blit,
    none;

    public static RemoteCameraPreviewSubOp fromValue(int value) {
        return value == 1 ? Blit : none;
    }
}
