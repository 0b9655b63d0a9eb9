/*
 * configure makes a MediaCodec encoder that takes its input from a Surface, starts it, and wraps
 * that Surface in an EGL window surface on this class's GlThread. Each blitFromTextureAndWait
 * draws a 2D texture into that surface on the GL thread and swaps it with the timestamp in
 * nanoseconds. It then drains the codec on the caller's thread, counting frames and releasing
 * buffers without reading them. A control message with a new size or mime releases everything and
 * runs configure again; destroy releases and quits the thread.
 */
package com.galtenor.yungame.client;

import android.graphics.Point;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGLSurface;
import android.util.Log;
import android.view.Surface;

import com.galtenor.cloudapp.player.ZMCAPlayerController;
import com.galtenor.yungame.weiduan.utils.StringParamUtils;

import java.io.IOException;

/**
 * A video encoder that the remote side drives: each blitFromTextureAndWait draws the given GL
 * texture into the MediaCodec encoder's input surface and waits until it is drawn; the encoder's
 * output is drained after each picture.
 */
public class RemoteVideoEncoder {
    private static final String TAG = "RemoteVideoEncoder";
    /**
     * 2 Mbit/s at 30 fps; KEY_I_FRAME_INTERVAL 1 below asks for one key frame per second.
     */
    private static final int BITRATE = 2_000_000;
    private static final int FRAME_RATE = 30;

    private final int handle;
    private final GlThread gl = new GlThread("RemoteVideoEncoder");
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private int width;
    private int height;
    private String mime;
    private MediaCodec encoder;
    private Surface inputSurface;
    private EGLSurface eglSurface;
    private long encodedFrames;

    public RemoteVideoEncoder(ZMCAPlayerController.Session session, int handle, int width, int height, String mime) {
        this.handle = handle;
        configure(width, height, mime);
    }

    private void configure(int width, int height, String mime) {
        // Tears down any previous encoder and EGL surface first, so configure also serves as
        // reconfiguration.
        release();
        this.width = width;
        this.height = height;
        this.mime = mime;
        MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
        // COLOR_FormatSurface makes the codec take its input from createInputSurface rather than
        // from input buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BITRATE);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        try {
            encoder = MediaCodec.createEncoderByType(mime);
        } catch (IOException e) {
            throw new IllegalArgumentException("no encoder for " + mime, e);
        }
        // The input surface can only be created after configure and before start, and the EGL
        // surface on it once the codec has started.
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        inputSurface = encoder.createInputSurface();
        encoder.start();
        // Created on the GL thread from the config that asked for recordable surfaces.
        gl.runAndWait(() -> eglSurface = gl.createWindowSurface(inputSurface));
    }

    /** A message with another size or mime starts a new encoder for it. */
    public void onControlMessage(String message) {
        Point size = new Point(width, height);
        StringParamUtils.parseSize(message, size);
        String newMime = StringParamUtils.getMime(message);
        if (newMime.isEmpty()) {
            newMime = mime;
        }
        // For example, at 1280x720, "width=640;height=360" starts a new encoder, while a dimension
        // of 0 keeps the current one.
        if (size.x > 0 && size.y > 0 && (size.x != width || size.y != height || !newMime.equals(mime))) {
            Log.i(TAG, "encoder " + handle + " reconfigured to " + size.x + "x" + size.y + " " + newMime);
            configure(size.x, size.y, newMime);
        }
    }

    /** Draws the 2D texture into the encoder at timestampMs and waits until it is queued. */
    public void blitFromTextureAndWait(int texture, long timestampMs, long reserved) {
        gl.runAndWait(() -> {
            // Draws and swaps on the GL thread. swapBuffers hands the picture to the encoder
            // stamped in nanoseconds, so 33 ms becomes 33,000,000 ns.
            gl.makeCurrent(eglSurface);
            // The texture is drawn as 2D, unmirrored, with the identity texture matrix.
            gl.draw(texture, false, null, false, width, height);
            gl.swapBuffers(eglSurface, timestampMs * 1_000_000L);
        });
        // Draining after each picture hands finished output buffers back to the codec.
        drainEncoder();
    }

    private void drainEncoder() {
        int index;
        // A timeout of 0 polls without blocking. The loop passes over format changes and ends on
        // INFO_TRY_AGAIN_LATER or any other negative code.
        while ((index = encoder.dequeueOutputBuffer(bufferInfo, 0)) >= 0 || index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            if (index >= 0) {
                // Only buffers that hold data and are not codec config count as frames.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && bufferInfo.size > 0) {
                    encodedFrames++;
                }
                encoder.releaseOutputBuffer(index, false);
            }
        }
        Log.d(TAG, "encoder " + handle + " encoded " + encodedFrames + " frames");
    }

    private void release() {
        // The EGL surface is released first, on the GL thread, while its input Surface is still
        // valid.
        if (eglSurface != null) {
            EGLSurface surface = eglSurface;
            gl.runAndWait(() -> gl.releaseSurface(surface));
            eglSurface = null;
        }
        if (encoder != null) {
            // A failure in stop is logged, and release still runs.
            try {
                encoder.stop();
            } catch (Exception e) {
                Log.w(TAG, "failed to stop encoder " + handle + ":" + e);
            }
            encoder.release();
            encoder = null;
            if (inputSurface != null) {
                inputSurface.release();
            }
        }
    }

    public void destroy() {
        // Releases the codec and its surfaces before the GL thread quits, because the EGL surface
        // must be released on that thread.
        release();
        gl.quit();
    }
}
