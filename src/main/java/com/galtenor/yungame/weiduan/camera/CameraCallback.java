package com.galtenor.yungame.weiduan.camera;

import com.galtenor.yungame.client.CameraProxy;
import com.galtenor.yungame.weiduan.presenter.SessionPresenter;

/**
 * Forwards camera proxy callbacks to the presenter's current session. Every callback returns true.
 */
public class CameraCallback implements CameraProxy.MessageListener {

    private SessionPresenter presenter;

    public CameraCallback(SessionPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public boolean onPicture(final int ret, byte[] data) {
        // With no session, the frame or event is dropped.
        if (presenter.getSession() != null) {
            presenter.getSession().sendCameraJpegFrame(ret, data);
        }
        return true;
    }

    @Override
    public boolean onVideoFrame(final int ret, final boolean isKeyframe, final boolean isSyncFrame, byte[] data) {
        if (presenter.getSession() != null) {
            presenter.getSession().sendCameraPreviewFrame(ret, isKeyframe, isSyncFrame, data);
        }
        return true;
    }

    @Override
    public boolean onCameraEvent(int ret, final int event, final int arg1, final int arg2) {
        if (presenter.getSession() != null) {
            presenter.getSession().sendCameraCallbackMsg(ret, event, arg1, arg2);
        }
        return true;
    }

}
