/*
 * Passes camera output from the proxy to the presenter's current session. Still pictures, preview
 * video frames and camera events each go to their own send call. The session is looked up again on
 * every callback, so anything that arrives while there is no session is dropped, and the callback
 * still returns true.
 */
package com.galtenor.yungame.weiduan.camera;

import com.galtenor.yungame.client.CameraProxy;
import com.galtenor.yungame.weiduan.presenter.SessionPresenter;

public class CameraCallback implements CameraProxy.MessageListener {

    private SessionPresenter presenter;

    public CameraCallback(SessionPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public boolean onPicture(final int cameraId, byte[] data) {
        if (presenter.getSession() != null) {
            presenter.getSession().sendCameraJpegFrame(cameraId, data);
        }
        return true;
    }

    @Override
    public boolean onVideoFrame(final int cameraId, final boolean isKeyframe, final boolean isSyncFrame, byte[] data) {
        if (presenter.getSession() != null) {
            presenter.getSession().sendCameraPreviewFrame(cameraId, isKeyframe, isSyncFrame, data);
        }
        return true;
    }

    @Override
    public boolean onCameraEvent(int cameraId, final int event, final int param1, final int param2) {
        if (presenter.getSession() != null) {
            presenter.getSession().sendCameraCallbackMsg(cameraId, event, param1, param2);
        }
        return true;
    }

}
