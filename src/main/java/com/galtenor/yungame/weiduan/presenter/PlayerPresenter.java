/*
 * Runs one cloud game stream on Android. It ties the activity lifecycle, surface callbacks and
 * touch and key input to a SessionPresenter connection and to a GamePresenter that supplies game
 * settings. Game settings flow from GamePresenter.onGameStart into the shared StreamConfig, then
 * as message 3 to the main-looper YunHandler. The connection starts in onSurfaceChanged once
 * sessionReady is set; until then pendingDisplayInit is flagged instead. While resumed, two
 * one-second runnables report fps and stats, and a StuckDetector fed by reportFrameStats may lower
 * the bitrate. start must run before restoreState, onResume, the surface callbacks and release,
 * because they use the objects start creates.
 */
package com.galtenor.yungame.weiduan.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.alibaba.sdk.android.httpdns.HttpDns;
import com.alibaba.sdk.android.httpdns.HttpDnsService;
import com.galtenor.yungame.client.VideoDecoder;
import com.galtenor.yungame.ime.ImeInput;
import com.galtenor.yungame.weiduan.YunGameHost;
import com.galtenor.yungame.weiduan.YunGameListener;
import com.galtenor.yungame.weiduan.ab.AbTestManager;
import com.galtenor.yungame.weiduan.ab.AbTestUnit;
import com.galtenor.yungame.weiduan.ab.AbTestUtils;
import com.galtenor.yungame.weiduan.beans.LogBean;
import com.galtenor.yungame.weiduan.beans.StreamConfig;
import com.galtenor.yungame.weiduan.beans.config.StuckThreshold;
import com.galtenor.yungame.weiduan.beans.config.YunGameAccount;
import com.galtenor.yungame.weiduan.beans.game.FreshGamePort;
import com.galtenor.yungame.weiduan.beans.game.SurfaceBeans;
import com.galtenor.yungame.weiduan.beans.game.YunStreamConfig;
import com.galtenor.yungame.weiduan.beans.game.YunGameConfiguration;
import com.galtenor.yungame.weiduan.beans.stuck.StuckDetector;
import com.galtenor.yungame.weiduan.beans.stuck.StuckInfo;
import com.galtenor.yungame.weiduan.config.Settings;
import com.galtenor.yungame.weiduan.model.ActivityMonitor;
import com.galtenor.yungame.weiduan.model.AppStatusListener;
import com.galtenor.yungame.weiduan.model.SendActionReceiver;
import com.galtenor.yungame.weiduan.model.StreamStatsMonitor;
import com.galtenor.yungame.weiduan.model.UserLocation;
import com.galtenor.yungame.weiduan.report.ReportReceiver;
import com.galtenor.yungame.weiduan.request.Response;
import com.galtenor.yungame.weiduan.task.AsyncTask;
import com.galtenor.yungame.weiduan.task.DefaultExecutors;
import com.galtenor.yungame.weiduan.utils.ApiRequests;
import com.galtenor.yungame.weiduan.utils.CloudUtils;
import com.galtenor.yungame.weiduan.utils.DebugUtils;
import com.galtenor.yungame.weiduan.utils.PlayerBroadcasts;
import com.galtenor.yungame.weiduan.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class PlayerPresenter {
    private final static String TAG = "lbclda:Presenter";
    private SessionPresenter sessionController;
    private GamePresenter streamSession;
    private final YunGameHost playerHost;
    private final StreamConfig streamConfig;
    private final Context appContext;
    private YunGameReceiver receiver;
    private SendActionReceiver sendActionReceiver;
    private ReportReceiver reportReceiver;
    private YunGameListener gameListener;
    /**
     * The first level-1 stuck event only starts a level-6 delayed statistic. Later level-1 events
     * may show a download tip or lower the bitrate. A level-2 event also clears this flag.
     */
    private boolean initialStuck = true;
    private boolean remoteRender = false;
    private int videoWidth;
    private int videoHeight;
    /**
     * Set through setSessionReady. It decides whether onSurfaceChanged starts the connection at
     * once or only marks pendingDisplayInit.
     */
    private boolean sessionReady = false;
    /**
     * One-shot flag. loadGameInfo reads it on onResume and clears it, so the port refresh runs at
     * most once per set.
     */
    private boolean needsDataLoad = false;
    private SurfaceBeans surfaceInfo;
    private boolean pendingDisplayInit = false;
    /**
     * Stays -1 until the first surface callback. onSurfaceChanged skips re-initialising an active
     * connection only when this is 2 and the size is unchanged.
     */
    private int surfaceState = -1;
    /**
     * Read from the saved bundle key reboot_yun_game and exposed through getRebootFlag, so other
     * code shares this single flag.
     */
    private final AtomicBoolean rebootRequested = new AtomicBoolean(false);
    /**
     * countFrame adds one per frame, and fpsTicker reports the value and resets it every second,
     * so the value reported is the frame count of the last second.
     */
    private int fpsCounter = 0;
    private YunGameConfiguration currentGame;

    /**
     * isCloseModule goes to destroyConnectionCurrent and also decides whether the delayed message
     * 6 is armed. The time limiter is paused only if one was created.
     */
    protected void stopSession(boolean isCloseModule) {
        sessionController.destroyConnectionCurrent(false, isCloseModule);
        PlayTimer.pauseTimerIfNotNull(timeLimiter);
        if (playMode == 2 && getSession().getSession() != null && isCloseModule) {
            handler.removeMessages(6);
            // Message 6 fires the release time plus 30 seconds later. Example: the 270 restoreState
            // default gives (270 + 30) * 1000 = 300000 ms. It is only scheduled in play mode 2,
            // with a live session, when the module is fully closed.
            handler.sendEmptyMessageDelayed(6, (streamConfig.getReleaseTime() + 30) * 1000);
        }
    }

    /**
     * Reposts itself every 1000 ms. onResume posts it and onPause removes it; without that removal
     * it would keep running on the main looper after pause.
     */
    private final Runnable statsTicker = new Runnable() {
        @Override
        public void run() {
            statsCollector.updateStats();
            handler.postDelayed(statsTicker, 1000);
        }
    };
    /**
     * Forwards bitrate and packet-loss changes to gameListener, skipping them while no listener is
     * set.
     */
    private StreamStatsMonitor.StatsListener statsListener = new StreamStatsMonitor.StatsListener() {
        @Override
        public void onBitrateChanged(int bitrateKbps) {
            if (gameListener != null) {
                gameListener.onBitrateChange(bitrateKbps);
            }
        }

        @Override
        public void onLossChanged(int lossPacket) {
            if (gameListener != null) {
                gameListener.onYunGameLossPacketChange(lossPacket);
            }
        }
    };
    /**
     * Worked example for level 1 after the first event. At a bitrate of 800,000, which is at most
     * 1,000,000, a download tip is sent if the tip count is at most 3 and the player is not
     * paused. Since the count is checked before it grows, at most four tips go out. At 4,000,000
     * the stream switches to the AB normal bitrate (default 1,000,000), sends message 1 and
     * restarts the delay statistic. This happens up to four times.
     */
    private StuckDetector.StuckListener stuckListener = new StuckDetector.StuckListener() {
        @Override
        public void onStuckLevel(int level) {
            Log.d(TAG, "onStuck : "  + level);
            if (level == 1) {
                PlayerBroadcasts.sendStuckTip(playerHost.getContext());
                if (initialStuck) {
                    stuckMonitor.startDelayStatistic(6);
                    initialStuck = false;
                } else if (streamConfig.getBitrate() <= 1 * 1000 * 1000) {
                    if (stuckMonitor.getTipStuckDownloadAllCount() <= 3
                            && lifeStatus < 3) {
                        stuckMonitor.incrementTipStuckDownloadAllCount();
                        PlayerBroadcasts.sendStuckTipDownload(playerHost.getContext());
                    }
                } else if (stuckMonitor.getSwitchLowQualityCount() <= 3) {
                    // Only the bitrate is set on this config, so updateStreamConfig receives just
                    // the lowered bitrate.
                    YunStreamConfig config = new YunStreamConfig();
                    int targetBitrate;
                    if (abTestManager.isCurrentBehavior(AbTestUnit.BEHAVIOR_B1_SCREEN_QUALITY)) {
                        targetBitrate = AbTestUtils.getAbConfigInt(appContext, "AB_TEST_BITRATE_NORMAL", 1000000);
                    } else {
                        targetBitrate = AbTestUtils.getAbConfigInt(appContext, "BITRATE_NORMAL", 1000000);
                    }
                    config.setBitrate(targetBitrate);
                    sessionController.updateStreamConfig(config);
                    handler.sendEmptyMessage(1);
                    stuckMonitor.startDelayStatistic(6);
                    stuckMonitor.incrementSwitchLowQualityCount();
                }
            }
            if (level == 2) {
                PlayerBroadcasts.sendStuckTip(playerHost.getContext());
                initialStuck = false;
            }
        }

        @Override
        public void onStuckInfo(StuckInfo info) {
            // Stamps the bitrate in use onto the report before it is sent, so each report records
            // the bitrate at the moment of the stall.
            info.setCurrentBitrate(streamConfig.getBitrate());
            Log.d(TAG, "onStuckInfoChange:" + info);
            ApiRequests.reportStuck(playerHost.getContext(), info);
        }
    };

    private boolean playTimeOver;
    /**
     * The QoS frame count comes from the raw video decoder when one exists, otherwise from the
     * IjkMediaPlayer frame sequence. No QoS is sent when neither exists or no session is open.
     */
    private final Runnable fpsTicker = new Runnable() {
        @Override
        public void run() {
            if (getSession().getSession() != null) {
                VideoDecoder decoder;
                if ((decoder = sessionController.getRawVideoDecoder()) != null) {
                    getSession().getSession().sendQosEvent(decoder.getFrameCount(), 0, 0);
                } else {
                    if (getPlayer() != null) {
                        getSession().getSession().sendQosEvent(getPlayer().getCurrentVideoFrameSeq(), 0, 0);
                    }
                }
            }
            // gameListener is called here without a null check, so it must be set before onResume
            // posts this runnable.
            gameListener.onYunGameFpsChange(fpsCounter);
            if (logBean != null && Settings.logEnabled) {
                logBean.setFps(fpsCounter);
            }
            // Resetting after the report makes the next tick count only the following second.
            fpsCounter = 0;
            handler.postDelayed(this, 1000);
        }
    };
    private final YunHandler handler;
    private StuckDetector stuckMonitor;
    private final int playMode;
    private final StreamStatsMonitor statsCollector;
    private int lifeStatus;
    private Activity activity;
    private final SharedPreferences prefs;
    private final ActivityMonitor activityMonitor;
    private final AbTestManager abTestManager;
    public boolean debugMode = false;
    private PlayTimer timeLimiter;

    /**
     * Going to the background with a live session arms message 8 for 300,000 ms, which is five
     * minutes. Coming back to the front cancels it, and so does onResume in play mode 2.
     */
    private AppStatusListener appStatusListener = new AppStatusListener() {
        @Override
        public void onAppFront() {
            handler.removeMessages(8);
        }

        @Override
        public void onAppBack() {
            if (sessionController.getSession() != null) {
                handler.sendEmptyMessageDelayed(8, 300 * 1000);
            }
        }
    };
    private int scaleMode;
    private int screenRotation;

    private LogBean logBean = null;


    /**
     * The handler is bound to the main looper, so handler messages and both tickers run on the UI
     * thread. HttpDns is told to pre-resolve the listed host and to allow expired cached IPs while
     * it refreshes them.
     */
    public PlayerPresenter(YunGameHost host, int playMode) {
        playerHost = host;
        appContext = host.getContext();
        handler = new YunHandler(Looper.getMainLooper(), this);
        statsCollector = new StreamStatsMonitor(this);
        statsCollector.setListener(statsListener);
        streamConfig = new StreamConfig();
        if (stuckMonitor == null) {
            stuckMonitor = new StuckDetector(playerHost.getContext(), stuckListener);
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        activityMonitor = new ActivityMonitor();
        activityMonitor.addAppStatusListener(appStatusListener);
        this.playMode = playMode;

        HttpDnsService httpDns = HttpDns.getService(appContext.getApplicationContext(), "YOUR_HTTPDNS_ACCOUNT_ID");
        ArrayList<String> hostList = new ArrayList<>(Arrays.asList("sdk.vendor.example"));
        httpDns.setPreResolveHosts(hostList);
        httpDns.setExpiredIPEnabled(true);
        abTestManager = AbTestManager.getInstance(appContext);
    }

    /**
     * Runs on the caller's thread, which is the main thread when called from onResume. Message 3
     * is sent even when refreshPort returns null, so the flow goes on with the old address.
     */
    private void loadGameInfo() {
        if (this.needsDataLoad) {
            this.needsDataLoad = false;
            FreshGamePort gameInfo;
            if (streamSession != null && (gameInfo = streamSession.refreshPort()) != null) {
                streamConfig.setIp(gameInfo.getFreshIp());
                streamConfig.setPort(gameInfo.getFreshPort());
                streamConfig.setToken(gameInfo.getFreshToken());
                streamConfig.setCloudModel(gameInfo.getCloudModel());
                streamConfig.setBitrateOffset(gameInfo.getBitrateOffset());
            }
            handler.sendEmptyMessage(3);
        }
    }

    /**
     * Actions not listed, such as hover or outside, map to 0.
     */
    private char toTouchAction(MotionEvent event) {
        char action = 0;
        switch(event.getActionMasked()) {
            case MotionEvent.ACTION_CANCEL:
                action = 'c'; // touch canceled
                break;

            case MotionEvent.ACTION_MOVE:
                action = 'm'; // move
                break;

            case MotionEvent.ACTION_DOWN:
                action = 'd'; // down
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                action = 'e';
                break;

            case MotionEvent.ACTION_UP:
                action = 'u'; // up
                break;

            case MotionEvent.ACTION_POINTER_UP:
                action = 'v';
                break;
        }
        return action;
    }


    /**
     * Key events are dropped while there is no session, so wake and sleep keys sent before a
     * connection exists have no effect.
     */
    private void sendKey(int action, int keyCode) {
        if (getSession().getSession() == null) {
            return;
        }
        getSession().getSession().sendKeyEvent(action, keyCode);
    }

    public void setGameListener(YunGameListener listener) {
        this.gameListener = listener;
    }

    public YunGameListener getGameListener() {
        return this.gameListener;
    }

    public void setScaleMode(int scaleMode) {
        this.scaleMode = scaleMode;
    }

    /**
     * The stored value also drives the coordinate mapping in sendTouchEvent, so it must match the
     * surface orientation.
     */
    public void setScreenRotation(int rotation) {
        Log.d(TAG, "setScreenRotation : " + rotation);
        this.screenRotation = rotation;
        if (streamSession != null) {
            streamSession.setRotation(rotation);
        }
    }

    public int getScreenRotation() {
        return screenRotation;
    }

    /**
     * lifeStatus moves 1, 2, 3 across start, onResume and onPause; several checks read it to tell
     * whether the player is paused. The pool task loads the AB group and the stuck thresholds off
     * the UI thread. On failure the detector keeps its current thresholds.
     */
    public void start(Activity activity, ImeInput imeInput) {
        this.activity = activity;
        remoteRender = prefs.getBoolean("pref_remote_render", false);
        sessionController = new SessionPresenter(this, imeInput);
        reportReceiver = new ReportReceiver(appContext);
        sendActionReceiver = new SendActionReceiver(appContext, playerHost);
        receiver = new YunGameReceiver(appContext, this);
        lifeStatus = 1;

        AsyncTask.enqueueOnPool(new Runnable() {
            @Override
            public void run() {
                AbTestManager.getInstance(playerHost.getContext()).queryServerFixAbGroup();
                // Get game stuck threshold from server
                Response<String> response = ApiRequests.getNetStuck(playerHost.getContext());
                if (response.isSuccess()) {
                    StuckThreshold stuckThreshold = StuckThreshold.fromJson(response.getData());
                    stuckMonitor.applyConfig(stuckThreshold);
                } else {
                    Log.w(TAG, "queryGameStuckThreshold fail " + response.toString());
                }
            }
        });

        // onGameStart records the stream size and calls loadUserBitrate. That call reads whatever
        // bitrate restoreState put in streamConfig, before copyFrom merges in the game config, and
        // then message 3 is posted.
        streamSession = new GamePresenter(this.activity) {
            @Override
            public void onError(String message) {
                Log.e(TAG, "sendErrorMsg : " + message);
                if (gameListener != null) {
                    gameListener.onError(message);
                }
            }
            
            @Override
            public void onGameStart(YunGameConfiguration config) {
                Log.d(TAG, "start game:" + config);
                currentGame = config;
                videoWidth = streamSession.getWidth();
                videoHeight = streamSession.getHeight();
                loadUserBitrate();
                streamConfig.copyFrom(config);
                handler.sendEmptyMessage(3);
            }
        };
        activityMonitor.startMonitor(this.activity);
        // When the stored time-over flag is set, no PlayTimer is created. startTimeLimit then does
        // nothing and restoreState does not start the game. gameListener must already be set for
        // this branch.
        playTimeOver = PreferenceUtils.getBoolean(appContext, "play_time_over", false);
        Log.d(TAG, "game_time mYunGameTimeOver:" + playTimeOver);
        if (!playTimeOver) {
            Log.d(TAG, "game_time not over");
            timeLimiter = new PlayTimer(appContext, this);
        } else {
            gameListener.onYunGameTimeOver();
        }
    }

    public StreamConfig getStreamConfig() {
        return streamConfig;
    }

    public YunGameConfiguration getCurrentGame() {
        return currentGame;
    }

    public void onResume() {
        lifeStatus = 2;
        loadGameInfo();
        // The wake key goes out as a down then an up event. It is dropped when no session exists.
        sendKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_WAKEUP);
        sendKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_WAKEUP);
        sessionController.startModules();
        handler.post(fpsTicker);
        handler.post(statsTicker);

        // In play mode 2, coming back re-requests message 3 only when the connection is down, a
        // surface is waiting for init and a game config exists.
        if (playMode == 2) {
            handler.removeMessages(8);
            if (!getSession().isConnectionActive() && isSurfaceInitPending()
                    && getCurrentGame() != null) {
                getHandler().sendEmptyMessage(3);
            }
        }
    }

    /**
     * Stops both tickers and the modules before sending the sleep key pair, the reverse of
     * onResume.
     */
    public void onPause() {
        lifeStatus = 3;
        handler.removeCallbacks(statsTicker);
        sessionController.stopModules();
        handler.removeCallbacks(fpsTicker);
        sendKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SLEEP);
        sendKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SLEEP);
    }

    public YunGameHost getHost() {
        return playerHost;
    }


    public void reportFrameStats(int frameLossRate, int rtt, int rtt2) {
        // Any single threshold starts statistics: loss at or above its limit, rtt above its limit,
        // or rtt2 above its limit. This only happens while not paused. The info is updated either
        // way.
        if (frameLossRate >= stuckMonitor.getLossStuckThreshold()
                || rtt > stuckMonitor.getRttStuckThreshold()
                || rtt2 > stuckMonitor.getRtt2StuckThreshold()) {
            if (lifeStatus < 3) {
                stuckMonitor.startStatistics();
            }
        }
        stuckMonitor.updateStuckInfo(frameLossRate, rtt, rtt2);
    }

    /**
     * Passes the level straight to the delayed statistic, as the level-1 handler does with 6.
     */
    public void applyStuckLevel(int stuckLevel) {
        stuckMonitor.startDelayStatistic(stuckLevel);
    }

    public void setRttMs(int rttMs) {
        statsCollector.setRttMs(rttMs);
    }

    /**
     * Counts are handed to the stats monitor, which reports bitrate and loss through
     * statsListener.
     */
    public void reportStats(int receivedPacketNum, int lostPacketNum, int rtt, int rtt2) {
        statsCollector.onPacketLossUpdate(receivedPacketNum, lostPacketNum, rtt, rtt2);
    }

    /**
     * Bitrate and fps default to -1 and bitrate mode to 2. Hardware decode is changed only when
     * low_delay_mode is present. The game is started between these settings and the reboot and
     * release settings, and only when play time is not over.
     */
    public void restoreState(Bundle savedInstance) {
        streamConfig.setBitrate(savedInstance.getInt("bitrate", -1));
        streamConfig.setBitrateMode(savedInstance.getInt("bitrate_mode", 2));
        streamConfig.setDefaultFps(savedInstance.getInt("game_fps", -1));
        if (savedInstance.containsKey("low_delay_mode")) {
            streamConfig.setHardwareDecode(savedInstance.getBoolean("low_delay_mode", false));
        }
        if (!playTimeOver) {
            Log.d(TAG, "game_time request:" + playTimeOver);
            streamSession.start();
        }
        rebootRequested.set(savedInstance.getBoolean("reboot_yun_game", false));
        streamConfig.setReleaseTime(savedInstance.getInt("release_yun_time", 270));
    }

    public AtomicBoolean getRebootFlag() {
        return rebootRequested;
    }

    /**
     * The connection is closed before the modules are released and the receivers unregistered.
     * Calling this before start would fail, because the receivers and controller are created
     * there.
     */
    public void release() {
        stopSession(true);
        sessionController.releaseModules();
        receiver.unregister();
        reportReceiver.unregister();
        sendActionReceiver.unregister();
        activityMonitor.stopMonitor();
        UserLocation.getInstance(activity).stopLocationUpdates();
    }

    public GamePresenter getGameSession() {
        return streamSession;
    }

    /**
     * Same refresh as loadGameInfo, but it runs on an executor, ignores needsDataLoad and ends
     * with message 9 instead of 3. streamConfig is therefore written from a worker thread.
     */
    public void loadGameInfoAsync() {
        DefaultExecutors.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                FreshGamePort gameInfo;
                if (streamSession != null && (gameInfo = streamSession.refreshPort()) != null) {
                    streamConfig.setIp(gameInfo.getFreshIp());
                    streamConfig.setPort(gameInfo.getFreshPort());
                    streamConfig.setToken(gameInfo.getFreshToken());
                    streamConfig.setCloudModel(gameInfo.getCloudModel());
                    streamConfig.setBitrateOffset(gameInfo.getBitrateOffset());
                }

                handler.sendEmptyMessage(9);
            }
        });
    }


    public void stop() {
        stopSession(true);
    }


    /**
     * Coordinates are scaled to the 0 to 1 range of the surface and rotated to match the stream.
     * Example at ROTATION_90 on a 1080x1920 surface: a touch at (540, 480) gives x = (1920 - 480)
     * / 1920 = 0.75 and y = 540 / 1080 = 0.5. surfaceInfo must already be set by a surface
     * callback. An unknown rotation leaves the point at 0.
     */
    public void sendTouchEvent(MotionEvent event) {
        if (getSession().getSession() == null) {
            return;
        }
        char action = toTouchAction(event);
        // All other actions report index 0.
        int actionIndex = 0;
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN
                || event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
            // Pointer index sits in bits 8 to 15 of the raw action for POINTER_DOWN and
            // POINTER_UP. Example: action 0x0105 gives index 1.
            actionIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                    >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        }
        int[] ids = new int[event.getPointerCount()];
        float[] x = new float[event.getPointerCount()];
        float[] y = new float[event.getPointerCount()];
        for (int i = 0; i < event.getPointerCount(); i++) {
            ids[i] = event.getPointerId(i);
            switch (getScreenRotation()) {
                case Surface.ROTATION_0:
                case Surface.ROTATION_180:
                    x[i] = event.getX(i) / surfaceInfo.getWidth();
                    y[i] = event.getY(i) / surfaceInfo.getHeight();
                    break;
                case Surface.ROTATION_90: {
                    x[i] = (surfaceInfo.getHeight() - event.getY(i)) / surfaceInfo.getHeight();
                    y[i] = event.getX(i) / surfaceInfo.getWidth();
                    break;
                }
                case Surface.ROTATION_270: {
                    x[i] = event.getY(i) / surfaceInfo.getHeight();
                    y[i] = (surfaceInfo.getWidth() - event.getX(i)) / surfaceInfo.getWidth();
                    break;
                }
            }
        }
        // The last argument is the gesture duration in milliseconds since the first down event.
        getSession().getSession().sendMotionEvent(action, actionIndex, ids, x, y,
            (int) (event.getEventTime() - event.getDownTime()));
    }

    /**
     * Called from onGameStart. The user_bitrate preference is 0 when never set, which leaves the
     * AB rule to decide.
     */
    public void loadUserBitrate() {
        int userBitrate = prefs.getInt("user_bitrate", 0);
        Log.d(TAG, "play userBitrate:" + userBitrate + " playBitrate:" + this.streamConfig.getBitrate());
        // A user-chosen bitrate above 0 wins. Otherwise, in AB behavior B1, only an already
        // positive bitrate is replaced by the AB origin value, default 5,000,000.
        if (userBitrate > 0) {
            streamConfig.setBitrate(userBitrate);
        } else if (streamConfig.getBitrate() > 0 && AbTestManager.getInstance(appContext).isCurrentBehavior(AbTestUnit.BEHAVIOR_B1_SCREEN_QUALITY)) {
            int originBitrate = AbTestUtils.getAbConfigInt(getContext(), "AB_TEST_BITRATE_ORIGIN", 5000000);
            streamConfig.setBitrate(originBitrate);
        }

    }

    public Activity getActivity() {
        return this.activity;
    }

    public Context getContext() {
        return appContext;
    }

    public YunHandler getHandler() {
        return handler;
    }

    /**
     * Uses the stream size from onGameStart or onSurfaceChanged and the activity's current
     * rotation.
     */
    public int getDisplayScale() {
        return CloudUtils.getNaturalHeight(videoWidth, videoHeight,  CloudUtils.getRotation(this.activity));
    }

    // 获取媒体Player
    public IjkMediaPlayer getPlayer() {
        return sessionController.getVideoModel().getPlayer();
    }

    public boolean isRemoteRender() {
        return this.remoteRender;
    }

    public int getCurrentBitrate() {
        return sessionController.getRemoteDocModel().getActiveDocSessionId();
    }

    /**
     * The surface is handed to the IjkMediaPlayer only for local rendering; with remote rendering
     * the display is managed through the session instead.
     */
    public void onSurfaceCreated(SurfaceHolder holder) {
        // A new surface cancels the pending messages 4 and 6 armed by onSurfaceDestroyed and
        // stopSession.
        handler.removeMessages(4);
        handler.removeMessages(6);
        // surfaceState is 1 after create or reset, 2 after a size change, 3 after destroy.
        this.surfaceState = 1;
        this.surfaceInfo = new SurfaceBeans(holder, 1);
        if (!remoteRender  && getPlayer() != null) {
            getPlayer().setDisplay(holder);
        }
    }

    /**
     * Example: a 1920x1080 stream that gets a 1080x1920 surface while paused (lifeStatus 3)
     * matches the second check and returns without re-initialising. A larger surface first grows
     * the GamePresenter screen info with the current scaleMode.
     */
    public void onSurfaceChanged(SurfaceBeans surface, int width, int height) {
        Log.d(TAG, String.format("surface changed, %dx%d ==> %dx%d", videoWidth, videoHeight, width, height));
        surfaceInfo = surface;
        Log.d(TAG, "LifeStatus:" + this.lifeStatus);
        if (streamSession != null) {
            if (streamSession.getWidth() < width || streamSession.getHeight() < height) {
                streamSession.setScreenInfo(width, height, scaleMode);
            }
        }
        if (this.videoWidth < this.videoHeight && width >= height && this.lifeStatus > 2) {
            Log.i(TAG, "not support surface Rotation Changed");
            return;
        } else if (this.videoWidth > this.videoHeight && height >= width && this.lifeStatus > 2) {
            Log.i(TAG, "not support surface Rotation Changed");
            return;
        } else if (sessionController.isConnectionActive()) {
            if (videoWidth == width && videoHeight == height && surfaceState == 2) {
                Log.i(TAG, "connection has been init before, no properties changed, return");
                return;
            } else {
                Log.i(TAG, "connection has been init before, destroy it");
                stopSession(true);
            }
        }

        surfaceState = 2;
        // The new size becomes the stream size before the connection is initialised with the
        // shared streamConfig.
        if (this.sessionReady) {
                this.videoWidth = width;
                this.videoHeight = height;
                sessionController.initConnection(this.streamConfig, width, height);
                return;
        }
        // No session is ready yet, so the init is deferred. onResume in play mode 2 checks this
        // flag to post message 3.
        pendingDisplayInit = true;
    }

    public SurfaceBeans getSurfaceInfo() {
        return surfaceInfo;
    }

    /**
     * Message 6 is armed for the release time plus 30 seconds unless auto-test mode or the
     * game_restart preference is on. Remote rendering detaches the display. Local rendering stops
     * the session and keeps modules only when the app is in the foreground and not paused on this
     * activity. Message 4 always follows after 30,000 ms unless onSurfaceCreated cancels it.
     */
    public void onSurfaceDestroyed(SurfaceBeans surface) {
        surfaceState = 3;
        surfaceInfo = surface;
        if (getSession().getSession() != null && !DebugUtils.isAutoTestMode(appContext) &&
                !prefs.getBoolean("game_restart", false)) {
            sessionController.updateDockerTimeout();
            handler.removeMessages(6);
            handler.sendEmptyMessageDelayed(6, (this.streamConfig.getReleaseTime() + 30) * 1000);
        }
        sessionController.releaseRawVideo();
        pendingDisplayInit = false;
        if (remoteRender && getSession().getSession() != null) {
            getSession().getSession().updateDisplay(null, 0, 0);
        }

        if (!remoteRender && getSession().getSession() != null) {
            if (!activityMonitor.isApplicationBack()) {
                Activity topActivity = activityMonitor.getTopActivity();
                String current = activity.getLocalClassName();
                if (lifeStatus == 3 && topActivity != null && current.equals(topActivity.getLocalClassName())) {
                    stopSession(true);
                } else {
                    stopSession(false);
                }
            } else {
                stopSession(true);
            }
        }
        handler.sendEmptyMessageDelayed(4, 30 * 1000);

    }

    /**
     * The intent action is the game package plus .CustomizeMessage, serialised with toUri for the
     * session. Debug mode sends a local broadcast instead. Without a package name or session, the
     * URI is saved in the CustomizeMessageToYunGame string set preference.
     */
    public void sendCustomizeMessage(Bundle data) {
        Log.d(TAG, "sendCustomizeMessageToYunGame :" + streamConfig.getPackageName()
                + " mSession:" + getSession().getSession() + " DebugMode:" + debugMode);
        final Intent intent = new Intent(streamConfig.getPackageName() + ".CustomizeMessage");
        intent.setPackage(streamConfig.getPackageName());
        intent.replaceExtras(data);
        final String uri = intent.toUri(0);
        if (debugMode) {
            Intent broadcast = new Intent("com.yun.local.test.CustomizeMessage");
            broadcast.replaceExtras(data);
            appContext.sendBroadcast(broadcast);

        }  else if (streamConfig.getPackageName() != null && getSession().getSession() != null) {
            AsyncTask.enqueueOnPool(new Runnable() {
                @Override
                public void run() {
                    // The session is checked again on the pool thread because it may close between
                    // queueing and running.
                    if (getSession().getSession() != null) {
                        Log.d(TAG, "real send session broadcast :" + uri);
                        getSession().getSession().sendBroadcast(uri);
                    }
                }
            });
        } else {
            Log.w(TAG, "sendCustomizeMessageToYunGame fail session is null or HomePackage is null");
            Set<String> set = PreferenceUtils.getStringSet(appContext, "CustomizeMessageToYunGame");
            set.add(uri);
            PreferenceUtils.putStringSet(appContext, "CustomizeMessageToYunGame", set);
        }
    }

    public SessionPresenter getSession() {
        return sessionController;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public int getLifeStatus() {
        return lifeStatus;
    }

    /**
     * Does nothing when no PlayTimer exists, which is the case when play time was already over at
     * start.
     */
    public void startTimeLimit(long timeMillis, final YunGameListener listener) {
        if (timeLimiter != null) {
            timeLimiter.start(timeMillis, new PlayTimer.OnTimeOverListener() {
                @Override
                public void onTimeOver() {
                    listener.onYunGameTimeOver();
                }
            });
        }
    }

    public void countFrame() {
        fpsCounter++;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public boolean isSurfaceInitPending() {
        return pendingDisplayInit;
    }

    public SharedPreferences getPreferences() {
        return prefs;
    }


    public PlayTimer getTimeLimiter() {
        return timeLimiter;
    }

    public void setSessionReady(boolean ready) {
        this.sessionReady = ready;
    }

    public void setNeedsDataLoad(boolean needsDataLoad) {
        this.needsDataLoad = needsDataLoad;
    }

    /**
     * Created lazily and reused. Its fields are refreshed from the current config, account, AB
     * branches and decoder only while logging is enabled; otherwise the last values are returned.
     */
    public LogBean getLogBean() {
        if (logBean == null) {
            logBean = new LogBean();
        }
        if (Settings.logEnabled) {
            StreamConfig config = getStreamConfig();
            logBean.setIp(config.getIp());
            logBean.setPort(config.getPort());
            logBean.setYunToken( config.getToken());
            YunGameAccount account;
            if (streamSession != null && (account = streamSession.getAccount()) != null) {
                logBean.setUuid(account.getUuid());
                logBean.setServerToken(account.getToken());
            }
            logBean.setBranch(AbTestManager.getInstance(appContext).getBranchNameListStr());
            logBean.setDeviceSupportH265(sessionController.isHevcSupported());
            logBean.setVideoStreamType(sessionController.getDisplayMime());
            logBean.setCurrentYunGameStatus(statsCollector.getStatusText());
            logBean.setOriginBitrate(config.getBitrate());

        }
        return logBean;
    }

    /**
     * The caller's bundle is modified in place by adding taskUUID before it is sent.
     */
    public void sendTaskMessage(Bundle data, String uuid) {
        data.putString("taskUUID", uuid);
        sendCustomizeMessage(data);
    }

    /**
     * Setting the state back to 1 makes the next same-size onSurfaceChanged rebuild the connection
     * instead of returning early.
     */
    public void resetSurfaceState() {
        surfaceState = 1;
    }


    /**
     * In debug mode the result goes back through this activity, and the pending preference flag is
     * cleared. The activity finishes only when the AB value LOCAL_DEBUG_MODE is 1, its default.
     * Otherwise the result is forwarded to the session.
     */
    public void sendActivityResult(Intent data) {
        Log.d(TAG, "sendActivityResult : " + debugMode);
        if (debugMode) {
            prefs.edit().putBoolean("sendOnActivityResult", false)
                .apply();
            activity.setResult(Activity.RESULT_OK, data);
            if (AbTestUtils.getAbConfigInt(appContext, "LOCAL_DEBUG_MODE", 1) == 1) {
                activity.finish();
            }
        } else {
            sessionController.sendActivityResult(data);
        }
    }

}
