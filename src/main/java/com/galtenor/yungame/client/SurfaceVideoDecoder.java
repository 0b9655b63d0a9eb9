/*
 * Counts every non-config frame handed in. Before each blit it waits on this object's monitor
 * until the superclass's picturesAvailable reaches that count or 100 ms pass, then blits either
 * way.
 */
package com.galtenor.yungame.client;

import com.galtenor.cloudapp.player.ZMCAPlayerController;

/**
 * The sync-mode remote video decoder: a blit waits (up to SYNC_WAIT_MS) for the picture of the
 * newest frame, so each blit shows the frame that was sent just before it.
 */
public class SurfaceVideoDecoder extends RemoteVideoDecoder {
    private static final long SYNC_WAIT_MS = 100;

    private long framesQueued;

    public SurfaceVideoDecoder(ZMCAPlayerController.Session session, int handle, int width, int height, String mime) {
        super(session, handle, width, height, mime);
    }

    @Override
    public void onFrame(byte[] data, boolean keyFrame, boolean codecConfig, long timestamp) {
        // Config frames aren't counted, so they never hold up a blit. The count already includes a
        // frame by the time the superclass receives it.
        if (!codecConfig) {
            synchronized (this) {
                framesQueued++;
            }
        }
        super.onFrame(data, keyFrame, codecConfig, timestamp);
    }

    @Override
    public void onBlitToTexture(int destTexture) {
        // The deadline is fixed before taking the lock, so time spent waiting for the monitor
        // counts against the 100 ms. E.g. with 3 frames queued and 2 pictures, it waits for a
        // notify or the deadline.
        long deadline = System.currentTimeMillis() + SYNC_WAIT_MS;
        synchronized (this) {
            long left;
            while (picturesAvailable < framesQueued && (left = deadline - System.currentTimeMillis()) > 0) {
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        super.onBlitToTexture(destTexture);
    }
}
