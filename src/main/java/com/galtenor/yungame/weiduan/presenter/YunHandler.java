/*
 * Handles session status messages on the looper it is given, turning each message code into calls
 * on the PlayerPresenter. The codes cover session-ready and surface updates, a data-load request,
 * success and exit callbacks, forwarding a stored activity result, destroying the session, and a
 * stuck warning toast. Each code is checked separately, and every message is logged before it is
 * handled.
 */
package com.galtenor.yungame.weiduan.presenter;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.galtenor.yungame.R;
import com.galtenor.yungame.weiduan.beans.game.SurfaceBeans;

import java.net.URISyntaxException;

/**
 * 游戏消息处理
 */
public class YunHandler extends Handler {
    private final PlayerPresenter presenter;

    public YunHandler(Looper looper, PlayerPresenter presenter) {
        super(looper);
        this.presenter = presenter;
    }

    @Override
    public void handleMessage(final Message msg) {
        super.handleMessage(msg);

        Log.d("lbclda:YunHandler", "handleMessage : " + msg);

        // Codes 3 and 9 both mark the session ready. Code 9 always resets the surface state and
        // applies the current surface and video size. Code 3 applies them only when surface setup
        // is still pending and the surface status is 2.
        if (msg.what == 3 || msg.what == 9) {
            presenter.setSessionReady(true);
            SurfaceBeans surfaceBeans = presenter.getSurfaceInfo();
            if (msg.what == 9) {
                presenter.resetSurfaceState();
                presenter.onSurfaceChanged(surfaceBeans, presenter.getVideoWidth(), presenter.getVideoHeight());
            } else if (presenter.isSurfaceInitPending() && surfaceBeans != null &&
                    surfaceBeans.getSurfaceStatus() == 2) {
                presenter.onSurfaceChanged(
                        surfaceBeans, presenter.getVideoWidth(), presenter.getVideoHeight());
            }
        }

        //数据请求标记
        if (msg.what == 4) {
            // Code 4 asks for data to be loaded and marks the session as not ready until a later 3
            // or 9.
            presenter.setNeedsDataLoad(true);
            presenter.setSessionReady(false);
        }

        if (msg.what == 5) {
            if (presenter.getGameListener() != null) {
                presenter.getGameListener().onSuccess();
            }
        }

        if (msg.what == 6) {
            //通知游戏界面退出
            Log.d("lbclda:YunHandler", "MSG_YUN_GAME_RELEASE");
            presenter.getGameListener().onYunGameDestroy();
        }

        //调用session sendOnActivityData
        if (msg.what == 7) {
            // The activity result is stored as an Intent URI string under "sendOnActivityData".
            // Intent.parseUri with flags 0 rebuilds it, and a string that cannot be parsed is only
            // printed, not forwarded.
            String data = presenter.getPreferences().getString("sendOnActivityData", null);
            if (data != null) {
                Intent intent = null;
                try {
                    intent = Intent.parseUri(data, 0);
                    presenter.getSession().sendActivityResult(intent);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
        }

        //销毁session
        if (msg.what == 8) {
            SessionPresenter session = presenter.getSession();
            if (session.getSession() != null) {
                Log.i("lbclda:YunHandler", "destroy session");
                session.getSession().destroy();
                // Clearing the reference after destroy makes later session null checks, here and
                // in the receiver, skip the destroyed session.
                session.setSession(null);
            }
        }

        if (msg.what == 1) {
            // Code 1 shows the stuck message as a short toast.
            Toast.makeText(presenter.getContext(), presenter.getContext().getResources().getString(R.string.yun_game_stuck_msg),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
