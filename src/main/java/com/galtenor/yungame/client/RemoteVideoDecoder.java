/*
 * The constructor builds an OES texture, a SurfaceTexture and a Surface on its GL thread, then
 * configures a VideoDecoder to render into that Surface. Frames go straight to the decoder, and
 * each picture that reaches the SurfaceTexture raises picturesAvailable on the GL thread.
 * onBlitToTexture then latches every picture not yet latched, on the GL thread, and draws the
 * newest into the caller's 2D texture. A control message with a new size or mime replaces the
 * decoder but keeps the texture and SurfaceTexture.
 */
package com.galtenor.yungame.client;

import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Surface;

import com.galtenor.cloudapp.player.ZMCAPlayerController;
import com.galtenor.yungame.weiduan.utils.StringParamUtils;


/**
 * Decodes a remote video stream with MediaCodec (through VideoDecoder) into a SurfaceTexture, and
 * blits its newest picture into the GL texture that onBlitToTexture names.
 */
public class RemoteVideoDecoder extends RemoteDecoderBase {
    private static final String TAG = "RemoteVideoDecoder";

    protected final int handle;
    private final GlThread gl = new GlThread("RemoteVideoDecoder");
    private final float[] texMatrix = new float[16];
    private int width;
    private int height;
    private String mime;
    private int texture;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private VideoDecoder decoder;
    /** Pictures that reached the SurfaceTexture; guarded by this. */
    protected long picturesAvailable;
    /**
     * Pictures already latched with updateTexImage; read and changed only on the GL thread.
     */
    private long picturesShown;

    public RemoteVideoDecoder(ZMCAPlayerController.Session session, int handle, int width, int height, String mime) {
        this.handle = handle;
        gl.runAndWait(() -> {
            texture = GlThread.createOesTexture();
            surfaceTexture = new SurfaceTexture(texture);
            // Runs on the GL thread and counts each arriving picture; notifyAll wakes any thread
            // waiting on this object.
            surfaceTexture.setOnFrameAvailableListener(st -> {
                synchronized (this) {
                    picturesAvailable++;
                    notifyAll();
                }
            }, gl.getHandler());
            surface = new Surface(surfaceTexture);
        });
        configure(width, height, mime);
    }

    private void configure(int width, int height, String mime) {
        if (decoder != null) {
            decoder.destroy();
        }
        this.width = width;
        this.height = height;
        this.mime = mime;
        // The SurfaceTexture's buffer size follows the new size before the new codec renders into
        // it.
        surfaceTexture.setDefaultBufferSize(width, height);
        // A codec failure is only logged, tagged with this decoder's handle.
        decoder = new VideoDecoder(surface, ex -> Log.e(TAG, "decoder " + handle + " failed", ex));
        decoder.onConfigChanged(0, width, height, mime);
    }

    @Override
    public void onFrame(byte[] data, boolean keyFrame, boolean codecConfig, long timestamp) {
        decoder.pushFrame(data, keyFrame, codecConfig);
    }

    /** A message with another size or mime starts a new codec for it. */
    @Override
    public void onControlMessage(String message) {
        // Starts from the current size, which is what the check below compares when the message
        // leaves it unchanged.
        Point size = new Point(width, height);
        StringParamUtils.parseSize(message, size);
        String newMime = StringParamUtils.getMime(message);
        // An empty mime means the message named none, and the current one is kept.
        if (newMime.isEmpty()) {
            newMime = mime;
        }
        // For example, at 1280x720 video/avc, "width=1920;height=1080" reconfigures. The same size
        // and mime, or any dimension of 0 or less, changes nothing.
        if (size.x > 0 && size.y > 0 && (size.x != width || size.y != height || !newMime.equals(mime))) {
            Log.i(TAG, "decoder " + handle + " reconfigured to " + size.x + "x" + size.y + " " + newMime);
            configure(size.x, size.y, newMime);
        }
    }

    @Override
    public void onBlitToTexture(int destTexture) {
        gl.runAndWait(() -> {
            long available;
            synchronized (this) {
                available = picturesAvailable;
            }
            // Returns without drawing, leaving destTexture as it was.
            if (available == 0) {
                Log.w(TAG, "decoder " + handle + " has no picture to blit yet");
                return;
            }
            gl.makePbufferCurrent();
            // Each updateTexImage latches one queued picture, so it runs once per picture counted
            // but not yet latched. With 5 available and 3 shown, it runs twice and leaves the
            // newest picture in the texture.
            for (; picturesShown < available; picturesShown++) {
                surfaceTexture.updateTexImage();
            }
            surfaceTexture.getTransformMatrix(texMatrix);
            if (!gl.drawToTexture(destTexture, texture, true, texMatrix, width, height)) {
                Log.w(TAG, "decoder " + handle + " failed to blit to texture " + destTexture);
            }
        });
    }

    @Override
    public void destroy() {
        // The codec is destroyed first, so it no longer renders into the Surface that the GL
        // thread releases next.
        decoder.destroy();
        gl.post(() -> {
            surface.release();
            surfaceTexture.release();
            GlThread.deleteTexture(texture);
        });
        gl.quit();
    }
}
