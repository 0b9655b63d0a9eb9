/*
 * create builds the renderer on its own GlThread: an OES texture and a SurfaceTexture at the input
 * size, plus one EGL window surface per output. The SurfaceTexture's frame callback calls
 * renderFrame on that thread. Each frame is latched there and, once startRendering has been
 * called, drawn into every output with the current mirror flag, then presented with the frame's
 * timestamp. Output changes, read callbacks and teardown also run on the GL thread, so outputs is
 * only touched there.
 */
package com.galtenor.yungame.client;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGLSurface;
import android.view.Surface;

import java.nio.Buffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Renders the frames of an input SurfaceTexture (the camera's OES texture) into several output
 * surfaces, each at its own size, mirrored on request. A read callback set on an output gets the
 * next frame drawn there as RGBA pixels, once.
 */
public class MultiSurfaceRenderer {

    public interface PixelCallback {
        void onPixelsRead(Surface surface, Buffer buffer);
    }

    private static class Output {
        final Surface surface;
        final int width;
        final int height;
        final EGLSurface eglSurface;
        /**
         * Set by setReadCallback and cleared by renderFrame just before it is called, so it fires
         * for one frame only.
         */
        PixelCallback readCallback;

        Output(Surface surface, int width, int height, EGLSurface eglSurface) {
            this.surface = surface;
            this.width = width;
            this.height = height;
            this.eglSurface = eglSurface;
        }
    }

    /**
     * Built with the renderer, so its EGL context exists before create's setup task runs on it.
     */
    private final GlThread gl = new GlThread("MultiSurfaceRenderer");
    private final List<Output> outputs = new ArrayList<>();
    private final float[] texMatrix = new float[16];
    private final boolean isOES;
    private int inputTexture;
    private SurfaceTexture inputSurfaceTexture;
    /**
     * Volatile because the setters run on the caller's thread while renderFrame reads these on the
     * GL thread.
     */
    private volatile boolean mirrored;
    private volatile boolean rendering;

    private MultiSurfaceRenderer(boolean isOES) {
        this.isOES = isOES;
    }

    public static MultiSurfaceRenderer create(Context context, Surface[] outputSurfaces, int[] outputWidths,
            int[] outputHeights, int inputWidth, int inputHeight, boolean isOES) {
        MultiSurfaceRenderer renderer = new MultiSurfaceRenderer(isOES);
        renderer.gl.runAndWait(() -> {
            renderer.inputTexture = GlThread.createOesTexture();
            renderer.inputSurfaceTexture = new SurfaceTexture(renderer.inputTexture);
            renderer.inputSurfaceTexture.setDefaultBufferSize(inputWidth, inputHeight);
            renderer.inputSurfaceTexture.setOnFrameAvailableListener(
                    surfaceTexture -> renderer.renderFrame(), renderer.gl.getHandler());
            for (int i = 0; i < outputSurfaces.length; i++) {
                if (outputSurfaces[i] != null) {
                    renderer.addOutput(outputSurfaces[i], outputWidths[i], outputHeights[i]);
                }
            }
        });
        return renderer;
    }

    public void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    public SurfaceTexture getInputSurfaceTexture() {
        return inputSurfaceTexture;
    }

    public void startRendering() {
        rendering = true;
    }

    public void addOutputSurface(Surface surface, int width, int height) {
        // Blocks until the output exists, so the next frame already draws into it.
        gl.runAndWait(() -> addOutput(surface, width, height));
    }

    public void removeOutputSurface(Surface surface) {
        gl.runAndWait(() -> {
            Output output = findOutput(surface);
            if (output != null) {
                outputs.remove(output);
                gl.releaseSurface(output.eglSurface);
            }
        });
    }

    public void setReadCallback(Surface surface, PixelCallback callback) {
        // Posted without waiting. The callback is dropped if the surface is not an output when the
        // task runs.
        gl.post(() -> {
            Output output = findOutput(surface);
            if (output != null) {
                output.readCallback = callback;
            }
        });
    }

    public void destroy() {
        // Cleared first so that a frame still queued is latched but not drawn.
        rendering = false;
        gl.post(() -> {
            for (Output output : outputs) {
                gl.releaseSurface(output.eglSurface);
            }
            outputs.clear();
            inputSurfaceTexture.release();
            GlThread.deleteTexture(inputTexture);
        });
        gl.quit();
    }

    private void addOutput(Surface surface, int width, int height) {
        // Outputs are matched by identity, so adding the same surface again keeps its first size.
        if (findOutput(surface) == null) {
            outputs.add(new Output(surface, width, height, gl.createWindowSurface(surface)));
        }
    }

    private Output findOutput(Surface surface) {
        for (Output output : outputs) {
            if (output.surface == surface) {
                return output;
            }
        }
        return null;
    }

    private void renderFrame() {
        // updateTexImage needs a current context, and the pbuffer serves when no output surface is
        // current.
        gl.makePbufferCurrent();
        // Latched even while not rendering, so the SurfaceTexture keeps taking new frames.
        inputSurfaceTexture.updateTexImage();
        if (!rendering) {
            return;
        }
        inputSurfaceTexture.getTransformMatrix(texMatrix);
        long timestampNs = inputSurfaceTexture.getTimestamp();
        for (Output output : outputs) {
            gl.makeCurrent(output.eglSurface);
            gl.draw(inputTexture, isOES, texMatrix, mirrored, output.width, output.height);
            if (output.readCallback != null) {
                // Cleared before the call so that the callback fires once.
                PixelCallback callback = output.readCallback;
                output.readCallback = null;
                // Read before swapBuffers, while the drawn picture is still in the back buffer.
                callback.onPixelsRead(output.surface, GlThread.readPixels(output.width, output.height));
            }
            // Each output is stamped with the input frame's timestamp, so all outputs keep the
            // source's timing.
            gl.swapBuffers(output.eglSurface, timestampNs);
        }
    }
}
