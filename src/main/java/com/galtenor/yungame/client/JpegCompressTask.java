/*
 * Turns one pixel readback into a JPEG for a shared-mode picture, on a thread started by
 * SharedPictureCallback. The pixels are copied into an ARGB_8888 bitmap, rotated, compressed at
 * the requested quality, and posted back to the proxy's handler as MSG_JPEG_CALLBACK_SHARED, where
 * the session's listener receives them.
 */
package com.galtenor.yungame.client;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;

class JpegCompressTask implements Runnable {
    final SharedPictureCallback parent;
    final Buffer buffer;

    JpegCompressTask(SharedPictureCallback callback, Buffer buffer) {
        this.parent = callback;
        this.buffer = buffer;
    }

    @Override
    public void run() {
        long startTime = System.currentTimeMillis();
        Log.i("CameraProxy", "start compress shared camera take picture jpeg, rotation=" + parent.rotation + ", quality=" + parent.quality);
        // copyPixelsFromBuffer needs at least width × height × 4 bytes, for example 3,686,400 for
        // 1280x720. The size is read when this task runs, not when the picture was requested.
        Bitmap bmp = Bitmap.createBitmap(parent.cameraProxy.frameWidth, parent.cameraProxy.frameHeight, Bitmap.Config.ARGB_8888);
        bmp.copyPixelsFromBuffer(buffer);

        // rotate the picture before compressing
        if (parent.rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(parent.rotation);
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, parent.quality, bos);

        // convert to JpegFrame and send callback msg
        CameraProxy.JpegFrame jpegFrame = parent.cameraProxy.new JpegFrame(null, bos.toByteArray(), parent.session, parent.cameraId);
        parent.cameraProxy.handler.sendMessage(parent.cameraProxy.handler.obtainMessage(CameraProxy.MSG_JPEG_CALLBACK_SHARED, jpegFrame));
        long endTime = System.currentTimeMillis();
        Log.i("CameraProxy", "end compress shared camera take picture jpeg, cost " + (endTime - startTime) + "ms");
    }
}
