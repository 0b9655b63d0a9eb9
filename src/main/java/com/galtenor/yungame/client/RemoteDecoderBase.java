/*
 * Declares the calls a remote-driven video decoder answers; RemoteVideoDecoder implements them
 * with MediaCodec and a SurfaceTexture on its own GL thread.
 */
package com.galtenor.yungame.client;

/**
 * A video decoder that the remote side drives: frames in, the newest picture blitted into a GL
 * texture on request. Control messages read "width=W;height=H;mime=M[;isSyncMode=N]".
 */
public abstract class RemoteDecoderBase {

    public abstract void onFrame(byte[] data, boolean keyFrame, boolean codecConfig, long timestamp);

    public abstract void onControlMessage(String message);

    public abstract void onBlitToTexture(int texture);

    public abstract void destroy();
}
