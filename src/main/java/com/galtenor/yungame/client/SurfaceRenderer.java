/*
 * Builds a SurfaceTexture on an external OES texture, hands out the Surface wrapped around it, and
 * on each BlitRequest copies the last latched frame into a caller's texture. create runs the setup
 * through runAndWait on the GlThread. Frame callbacks, blits and teardown are then all given to
 * that same GlThread, and the runnables it receives are what write and read texture, texMatrix and
 * hasFrame. A caller posts a BlitRequest and blocks on its await; destroy comes last.
 */
package com.galtenor.yungame.client;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.galtenor.cloudapp.player.ZMCAPlayerController;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The remote camera preview: keeps the newest camera frame that reaches its Surface, and on each
 * BlitRequest draws that frame into the requested GL texture.
 */
public class SurfaceRenderer {

    /** One blit of the newest frame into destTex; the requester awaits complete(). */
    public static class BlitRequest {
        final int destTex;
        final String userData;
        public boolean success;
        /**
         * Counted down once, by complete. The latch's happens-before edge lets the waiting thread
         * read success once await returns true.
         */
        private final CountDownLatch done = new CountDownLatch(1);

        public BlitRequest(int destTex, String userData) {
            this.destTex = destTex;
            this.userData = userData;
        }

        public void complete(boolean success) {
            this.success = success;
            done.countDown();
        }

        /** Returns false when the request wasn't completed within ms milliseconds. */
        public boolean await(long ms) {
            try {
                return done.await(ms, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching cleared, so the caller still sees it;
                // the request then counts as not completed.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    private final GlThread gl = new GlThread("SurfaceRenderer");
    private final int width;
    private final int height;
    private final float[] texMatrix = new float[16];
    private int texture;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    /**
     * Stays false until the first frame is latched, so any blit requested before then completes
     * with false.
     */
    private boolean hasFrame;

    private SurfaceRenderer(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static SurfaceRenderer create(Context context, ZMCAPlayerController.Session session, int cameraId,
            int width, int height) {
        SurfaceRenderer renderer = new SurfaceRenderer(width, height);
        renderer.gl.runAndWait(() -> {
            renderer.texture = GlThread.createOesTexture();
            renderer.surfaceTexture = new SurfaceTexture(renderer.texture);
            renderer.surfaceTexture.setDefaultBufferSize(width, height);
            // Bound to the GL thread's handler, so updateTexImage and the matrix copy run on that
            // thread, not on whichever thread produced the frame.
            renderer.surfaceTexture.setOnFrameAvailableListener(st -> {
                st.updateTexImage();
                st.getTransformMatrix(renderer.texMatrix);
                renderer.hasFrame = true;
            }, renderer.gl.getHandler());
            renderer.surface = new Surface(renderer.surfaceTexture);
        });
        return renderer;
    }

    public Surface getSurface() {
        return surface;
    }

    /**
     * Short-circuit: with no frame yet, drawToTexture is never called and the request completes
     * false. Otherwise success is drawToTexture's result.
     */
    public void requestBlit(BlitRequest request) {
        gl.post(() -> request.complete(hasFrame
                && gl.drawToTexture(request.destTex, texture, true, texMatrix, width, height)));
    }

    public void destroy() {
        // The releases are posted before quit() is called, and the Surface is released before the
        // SurfaceTexture it was built from.
        gl.post(() -> {
            surface.release();
            surfaceTexture.release();
            GlThread.deleteTexture(texture);
        });
        gl.quit();
    }
}
