/*
 * Listens for broadcasts that drive a running cloud-game session and reacts to each through the
 * PlayerPresenter and its SessionPresenter. It registers itself in its constructor, so creating
 * one is enough to start receiving, and unregister() must be called to stop. It handles network
 * changes, restart requests, stream bitrate changes, download progress and errors, and permission
 * results. It also keeps a one-second runnable that counts download seconds in preferences: the
 * runnable starts at the first matching download update and stops on a restart request or a
 * download error, and a restart request reports the count.
 */
package com.galtenor.yungame.weiduan.presenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.galtenor.yungame.weiduan.beans.game.YunStreamConfig;
import com.galtenor.yungame.weiduan.model.UserLocation;
import com.galtenor.yungame.weiduan.report.LogReporter;
import com.galtenor.yungame.weiduan.report.PingReporter;
import com.galtenor.yungame.weiduan.utils.ApiRequests;

public class YunGameReceiver extends BroadcastReceiver {

    private final Context context;
    private final PlayerPresenter presenter;


    public YunGameReceiver(Context context, PlayerPresenter presenter) {
        this.context = context;
        this.presenter = presenter;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        intentFilter.addAction("com.galtenor.ACTION_RESTART_YUN_GAME");
        intentFilter.addAction("com.galtenor.ACTION_UPDATE_SCREEN_QUALITY");
        // These actions are the package name with the action text appended directly, so only
        // broadcasts built the same way will match.
        intentFilter.addAction(context.getPackageName() + "com.galtenor.open.action.restart");
        intentFilter.addAction(context.getPackageName() + "com.galtenor.open.downloadcomponent.error");
        intentFilter.addAction(context.getPackageName() + "com.galtenor.open.action.overlay_install");
        intentFilter.addAction("com.galtenor.open.action.updateInfo");
        intentFilter.addAction(context.getPackageName() + ".request.permission.result");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the receiver is registered as not exported, so only broadcasts from this
            // app reach it.
            context.registerReceiver(this, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, intentFilter);
        }
    }

    public void unregister() {
        context.unregisterReceiver(this);
    }

    /**
     * Makes the start-download report and the start of the counter happen at most once for each
     * receiver instance.
     */
    public boolean downloadReported = false;

    /**
     * Adds one to "downloadTime" in the presenter's preferences, then schedules itself again one
     * second later on the presenter's handler. It runs until removeCallbacks cancels it.
     */
    private final Runnable downloadTimer = new Runnable() {
        @Override
        public void run() {
            int downloadTime = presenter.getPreferences().getInt("downloadTime", 0);
            downloadTime++;
            presenter.getPreferences().edit().putInt("downloadTime", downloadTime).apply();
            presenter.getHandler().postDelayed(this, 1000);
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        // Ignore sticky broadcasts
        if (isInitialStickyBroadcast()) {
            // A sticky broadcast, such as the last connectivity change, can be delivered right at
            // registration. Returning here keeps that old state from being reported as a new
            // network change.
            return;
        }

        if (intent == null || intent.getAction() == null) {
            Log.e("lbclda:YunGameReceiver", "YunReceiver action is null or intent is null");
            return;
        }

        SessionPresenter session = presenter.getSession();

        if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction()) &&
                session.getSession() != null) {
            //  network changed
            //网络改变,状态
            session.getSession().noteNetworkChanged();
        }

        //重启游戏
        if ("com.galtenor.ACTION_RESTART_YUN_GAME".equals(intent.getAction())) {
            // Restarts using the presenter's current stream config.
            session.restartYunGame(presenter.getStreamConfig());
        }

        //动态修改码率
        if ("com.galtenor.ACTION_UPDATE_SCREEN_QUALITY".equals(intent.getAction())) {
            int quality = intent.getIntExtra("quality", 0);
            // A missing or zero "quality" extra leaves the stream unchanged. Otherwise a config
            // with only the bitrate set is sent to the session.
            if (quality > 0) {
                YunStreamConfig gameStreamConfig = new YunStreamConfig();
                gameStreamConfig.setBitrate(quality);
                session.updateStreamConfig(gameStreamConfig);
                presenter.applyStuckLevel(6);
            }
        }

        //请求重启游戏
        if (intent.getAction().equals(context.getPackageName() + "com.galtenor.open.action.restart")) {
            if (session.getSession() != null) {
                Log.d("lbclda:YunGameReceiver", "updateDockerStateTimeout:1");

                // Stores a restart flag before asking the session to update its docker state
                // timeout.
                presenter.getPreferences().edit().putBoolean("game_restart", true).apply();

                session.getSession().updateDockerStateTimeout(1);
            }

            if (presenter.getGameSession() != null) {
                ApiRequests.reportInstall(this.context, presenter.getGameSession().getYunGame());
            }

            //获取到游戏下载时间
            presenter.getHandler().removeCallbacks(downloadTimer);
            // Reads the seconds counted since the download started. Callbacks are removed first,
            // so the value no longer changes.
            int downloadTime = presenter.getPreferences().getInt("downloadTime", 0);
            ApiRequests.reportDownloadTime(this.context, downloadTime);

        }

        if (intent.getAction().equals("com.galtenor.open.action.updateInfo")) {
            int result = intent.getIntExtra("result", -1);

            // Result 6 or 3 starts the download report and the counter, but only for the first
            // such update. Removing callbacks before posting keeps a single counter running.
            if ((result == 6 || result == 3)
                    && !downloadReported) {
                Log.d("lbclda:YunGameReceiver", "report start download");
                ApiRequests.reportDownloadLog(this.context);
                presenter.getHandler().removeCallbacks(downloadTimer);
                presenter.getHandler().postDelayed(downloadTimer, 1000);
                Log.d("lbclda:YunGameReceiver", "start download delay 10s statistic");
                presenter.applyStuckLevel(10);
                downloadReported = true;
            }

            //磁盘空间不足
            if (result == 5) {
                // Result 5 is reported as not enough storage space for the download.
                PingReporter.getInstance(this.context).reportYunMessage(9000, "download space not enough");
            }
        }

        //下载错误
        if (intent.getAction().equals(context.getPackageName() + "com.galtenor.open.downloadcomponent.error")) {
            String error = intent.getStringExtra("error");
            int errType = intent.getIntExtra("errType", -1);
            // A download error stops the counter without reporting its value, and reports the
            // error text and type.
            presenter.getHandler().removeCallbacks(downloadTimer);
            ApiRequests.reportDownloadSuspend(this.context, error, errType);
            LogReporter.getInstance(context).reportLog(3);
        }

        //权限申请结果
        if (intent.getAction().equals(context.getPackageName() + ".request.permission.result")) {
            // Once permissions have been answered, location updates are started and the game
            // session refreshes its extra params.
            UserLocation.getInstance(presenter.getActivity()).startLocationUpdates();
            if (presenter.getGameSession() != null) {
                presenter.getGameSession().updateExtraParams();
            }
        }
    }

}
