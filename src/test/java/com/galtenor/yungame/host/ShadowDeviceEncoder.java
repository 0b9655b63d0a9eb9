/*
 * Extends Robolectric's MediaCodec shadow so that a codec asked for an input surface also gets a
 * thread that queues encoded data into it, in place of the frames a camera would render onto that
 * surface. Codecs fed by buffers run as the base shadow handles them, since only
 * createInputSurface turns the feeder on.
 */
package com.galtenor.yungame.host;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;

/**
 * Plain stand-in for the device's part of a surface-fed encoder: Robolectric's MediaCodec gives no
 * input surface, and no camera frame ever reaches one. Here the encoder hands out a surface, and once
 * started it is fed what the camera and GPU would give it: an H.264 codec config, then a key frame
 * every 100 ms, until it is stopped.
 */
@Implements(MediaCodec.class)
public class ShadowDeviceEncoder extends ShadowMediaCodec {
    /**
     * Tests compare the app's output against these arrays, since the codecs they register copy
     * input to output.
     */
    static final byte[] CONFIG = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xc0, 0x1e, (byte) 0xda, 0x02, (byte) 0x80,
            (byte) 0xbf, (byte) 0xe5, (byte) 0x84, 0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};
    static final byte[] FRAME = {0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x00, 0x33};

    @RealObject
    private MediaCodec codec;
    /**
     * Set only by createInputSurface and read by native_start on the same codec.
     */
    private boolean surfaceInput;

    @Implementation
    protected Surface createInputSurface() {
        surfaceInput = true;
        return new Surface(new SurfaceTexture(0));
    }

    @Override
    @Implementation
    protected void native_start() {
        super.native_start();
        if (surfaceInput) {
            Thread feeder = new Thread(this::feed, "device-encoder-feed");
            feeder.setDaemon(true);
            feeder.start();
        }
    }

    private void feed() {
        // Runs until dequeue or queue throws once the codec is stopped or released, or the thread
        // is interrupted.
        try {
            queue(CONFIG, MediaCodec.BUFFER_FLAG_CODEC_CONFIG, 0);
            // pts grows by 100_000 µs per frame to match the 100 ms sleep: 0, 100000, 200000 and
            // so on.
            for (long pts = 0; ; pts += 100_000) {
                queue(FRAME, MediaCodec.BUFFER_FLAG_KEY_FRAME, pts);
                Thread.sleep(100);
            }
        } catch (IllegalStateException | InterruptedException stopped) {
            // The encoder was stopped or released.
        }
    }

    private void queue(byte[] data, int flags, long pts) {
        int index;
        // The timeout is 10_000 µs = 10 ms; the loop spins until an input buffer is free.
        while ((index = codec.dequeueInputBuffer(10_000)) < 0) {
            Thread.yield();
        }
        ByteBuffer buffer = codec.getInputBuffer(index);
        // clear resets position and limit so the data starts at offset 0, as the queue call
        // states.
        buffer.clear();
        buffer.put(data);
        codec.queueInputBuffer(index, 0, data.length, pts, flags);
    }
}
