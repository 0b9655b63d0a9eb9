/*
 * Receives the renderer's pixel readback for one shared-mode picture, together with the rotation,
 * JPEG quality, session and client camera id captured by handleTakePictureShared. Each readback
 * starts a new thread running JpegCompressTask, so compression stays off the delivering thread.
 */
package com.galtenor.yungame.client;

import android.view.Surface;

import com.galtenor.cloudapp.player.ZMCAPlayerController;

import java.nio.Buffer;

class SharedPictureCallback implements MultiSurfaceRenderer.PixelCallback {
    final CameraProxy cameraProxy;
    final int rotation;
    final int quality;
    final ZMCAPlayerController.Session session;
    final int cameraId;

    SharedPictureCallback(CameraProxy cameraProxy, int rotation, int quality, ZMCAPlayerController.Session session, int cameraId) {
        this.cameraProxy = cameraProxy;
        this.rotation = rotation;
        this.quality = quality;
        this.session = session;
        this.cameraId = cameraId;
    }

    @Override
    public void onPixelsRead(Surface surface, final Buffer buffer) {
        // post asynchronous jpeg data task
        new Thread(new JpegCompressTask(this, buffer)).start();
    }
};
