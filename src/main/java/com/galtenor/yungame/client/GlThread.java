/*
 * Owns one HandlerThread and, made on it, the EGL display, a GLES 2 context, a 1x1 pbuffer and two
 * programs (2D and external OES). Every EGL or GL call through this class must therefore run on
 * that thread, through post or runAndWait. The constructor blocks until initEgl is done. Callers
 * make a window surface current, draw and call swapBuffers, or make the pbuffer current when they
 * only need a context. drawToTexture renders into a texture through a temporary framebuffer, and
 * quit tears the EGL state down on the thread before the thread stops.
 */
package com.galtenor.yungame.client;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A thread with its own EGL context (GLES 2), shared by the surface renderers and the remote video
 * codecs: runs their GL work, draws a texture (OES or 2D) into the current surface or into another
 * texture, and reads pixels back.
 */
class GlThread {
    private static final String TAG = "GlThread";
    /**
     * EGL_RECORDABLE_ANDROID is not in EGL14. Asking for it lets window surfaces made from this
     * config be used as MediaCodec input surfaces, as RemoteVideoEncoder does.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    /**
     * uMirror is 1 or -1 and flips the quad horizontally by negating x. uTexMatrix maps each
     * corner's texture coordinate, for example by a SurfaceTexture's transform.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n"
            + "uniform float uMirror;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_Position = vec4(aPosition.x * uMirror, aPosition.yzw);\n"
            + "  vTexCoord = (uTexMatrix * aTexCoord).xy;\n"
            + "}\n";
    private static final String FRAGMENT_SHADER_2D =
            "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D sTexture;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(sTexture, vTexCoord);\n"
            + "}\n";
    /**
     * Same as the 2D shader, except that external OES textures need this extension and the
     * samplerExternalOES type.
     */
    private static final String FRAGMENT_SHADER_OES =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(sTexture, vTexCoord);\n"
            + "}\n";
    /**
     * A full-viewport triangle strip with four floats per vertex: x and y in clip space, then s
     * and t. Texture coordinate (0,0) sits at the bottom-left corner.
     */
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f,
    };

    private final HandlerThread thread;
    private final Handler handler;
    /**
     * Stays EGL_NO_DISPLAY until initEgl has set it, and quit resets it, so quit's teardown runs
     * at most once.
     */
    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLConfig config;
    private EGLSurface pbuffer = EGL14.EGL_NO_SURFACE;
    private int program2d;
    private int programOes;
    /**
     * Direct and in native order, as glVertexAttribPointer needs for client-side arrays. draw
     * moves its position to 0 and to 2 to point at the two halves of each vertex.
     */
    private final FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD);

    GlThread(String name) {
        thread = new HandlerThread(name);
        thread.start();
        handler = new Handler(thread.getLooper());
        // Blocks the constructing thread until EGL is ready; an IllegalStateException from initEgl
        // is rethrown here.
        runAndWait(this::initEgl);
    }

    Handler getHandler() {
        return handler;
    }

    void post(Runnable task) {
        handler.post(task);
    }

    /** Runs the task on the GL thread and waits for it; an exception it throws comes back here. */
    void runAndWait(Runnable task) {
        // On the GL thread itself the task runs inline, because posting it and waiting on the
        // latch would wait forever.
        if (Thread.currentThread() == thread) {
            task.run();
            return;
        }
        // Carries an exception from the GL thread back to the caller, where it is rethrown after
        // the wait.
        final RuntimeException[] error = new RuntimeException[1];
        final CountDownLatch done = new CountDownLatch(1);
        boolean posted = handler.post(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                error[0] = e;
            } finally {
                done.countDown();
            }
        });
        try {
            // post returns false once the looper has quit. A task not done within 5 seconds is
            // also reported as not run, although it may still run later.
            if (!posted || !done.await(5, TimeUnit.SECONDS)) {
                throw new IllegalStateException(thread.getName() + " did not run the task");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (error[0] != null) {
            throw error[0];
        }
    }

    private void initEgl() {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // Both version numbers go into one array: major at index 0, minor at index 1.
        if (display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, version, 0, version, 1)) {
            throw new IllegalStateException("unable to initialize EGL14");
        }
        // RGBA 8888 for GLES 2, valid for both window and pbuffer surfaces, because this one
        // config serves the pbuffer and every later window surface.
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT | EGL14.EGL_PBUFFER_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Only one config is asked for; a count of 0 means that none matched.
        if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            throw new IllegalStateException("no EGL config for RGBA8888 GLES2");
        }
        config = configs[0];
        context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT,
                new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        // The 1x1 pbuffer gives the context something to be current on when no window surface is
        // current, such as while latching a SurfaceTexture or drawing into a framebuffer.
        pbuffer = EGL14.eglCreatePbufferSurface(display, config,
                new int[] {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
        // The context must be current before the programs can be created.
        makeCurrent(pbuffer);
        program2d = createProgram(FRAGMENT_SHADER_2D);
        programOes = createProgram(FRAGMENT_SHADER_OES);
    }

    EGLSurface createWindowSurface(Surface surface) {
        // Uses the shared config so the surface matches the context; call this on the GL thread.
        return EGL14.eglCreateWindowSurface(display, config, surface, new int[] {EGL14.EGL_NONE}, 0);
    }

    void releaseSurface(EGLSurface surface) {
        // The pbuffer is made current first, so the surface being destroyed is no longer current.
        makeCurrent(pbuffer);
        EGL14.eglDestroySurface(display, surface);
    }

    void makeCurrent(EGLSurface surface) {
        EGL14.eglMakeCurrent(display, surface, surface, context);
    }

    void makePbufferCurrent() {
        makeCurrent(pbuffer);
    }

    /** Shows what was drawn into the surface, stamped with ptsNs when it is positive. */
    void swapBuffers(EGLSurface surface, long ptsNs) {
        // A non-positive ptsNs leaves the surface's own timestamp. RemoteVideoEncoder passes
        // milliseconds times 1,000,000, so 40 ms becomes 40,000,000 ns.
        if (ptsNs > 0) {
            EGLExt.eglPresentationTimeANDROID(display, surface, ptsNs);
        }
        EGL14.eglSwapBuffers(display, surface);
    }

    /**
     * Static, but it needs a current context, so it is called on the GL thread. The new texture
     * stays bound to the external OES target, with linear filtering and clamping at the edges.
     */
    static int createOesTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    static void deleteTexture(int texture) {
        GLES20.glDeleteTextures(1, new int[] {texture}, 0);
    }

    /** Draws the texture over a width x height viewport of the current surface or framebuffer. */
    void draw(int texture, boolean oes, float[] texMatrix, boolean mirrored, int width, int height) {
        // oes chooses both the program and the bind target, and both must match the kind of
        // texture being passed.
        int program = oes ? programOes : program2d;
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(oes ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D, texture);
        float[] matrix = texMatrix;
        // null means no transform: the identity matrix passes the quad's texture coordinates
        // through unchanged.
        if (matrix == null) {
            matrix = new float[16];
            Matrix.setIdentityM(matrix, 0);
        }
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, matrix, 0);
        // With mirrored set, a vertex at x = -1 is drawn at x = 1, swapping left and right.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uMirror"), mirrored ? -1f : 1f);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        // Position 0 points the position attribute at x and y; position 2 points the
        // texture-coordinate attribute at s and t. Both use a 16-byte stride, one whole vertex.
        quad.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(position);
        quad.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
    }

    /** Draws the source texture into the 2D texture destTexture through a framebuffer. */
    boolean drawToTexture(int destTexture, int texture, boolean oes, float[] texMatrix, int width, int height) {
        // The draw lands in the framebuffer below; the pbuffer only supplies a current context.
        makePbufferCurrent();
        int[] framebuffer = new int[1];
        GLES20.glGenFramebuffers(1, framebuffer, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, destTexture, 0);
        // A destTexture without usable 2D storage leaves the framebuffer incomplete, and then
        // nothing is drawn.
        boolean complete = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) == GLES20.GL_FRAMEBUFFER_COMPLETE;
        if (complete) {
            draw(texture, oes, texMatrix, false, width, height);
            // glFinish waits until the GPU has written destTexture, so the picture is complete
            // when this returns.
            GLES20.glFinish();
        } else {
            Log.w(TAG, "texture " + destTexture + " can't be drawn into");
        }
        // The default framebuffer is rebound and the temporary one deleted in either case.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glDeleteFramebuffers(1, framebuffer, 0);
        // Returns false if the framebuffer was incomplete or if any GL error is pending, including
        // one left by earlier calls.
        return complete && GLES20.glGetError() == GLES20.GL_NO_ERROR;
    }

    /** Reads the current surface as RGBA, top row first. */
    static ByteBuffer readPixels(int width, int height) {
        // Four bytes per pixel, so 640x480 takes 1,228,800 bytes. The pixels come from the surface
        // that is current for reading.
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        byte[] bottomUp = new byte[pixels.capacity()];
        pixels.get(bottomUp);
        ByteBuffer topDown = ByteBuffer.allocate(bottomUp.length);
        int stride = width * 4;
        // glReadPixels returns the bottom row first, so rows are copied from the last to the
        // first. With height 2, the result holds row 1, then row 0.
        for (int row = height - 1; row >= 0; row--) {
            topDown.put(bottomUp, row * stride, stride);
        }
        // Rewound so the caller reads from the first byte.
        topDown.rewind();
        return topDown;
    }

    private static int createProgram(String fragmentShader) {
        // Each program pairs the shared vertex shader with one fragment shader; both programs are
        // made once, on the GL thread, by initEgl.
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, fragmentShader));
        GLES20.glLinkProgram(program);
        return program;
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    /** Releases the EGL context on the GL thread, then ends the thread. */
    void quit() {
        // Posted so the teardown runs on the GL thread after the tasks already queued, such as a
        // caller's own release task.
        handler.post(() -> {
            if (display != EGL14.EGL_NO_DISPLAY) {
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                EGL14.eglDestroySurface(display, pbuffer);
                EGL14.eglDestroyContext(display, context);
                EGL14.eglTerminate(display);
                display = EGL14.EGL_NO_DISPLAY;
            }
        });
        // quitSafely still delivers messages already due, so the teardown above runs; a post made
        // after this returns false and its task is dropped.
        thread.quitSafely();
    }
}
