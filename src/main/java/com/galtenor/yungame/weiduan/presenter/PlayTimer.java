/*
 * Runs the play-time countdown for a session, keeping the remaining time in preferences so that a
 * later start continues where it left off. start() works out the starting duration in
 * milliseconds, and createTimer() builds a CountDownTimer from it. startTimer() runs that timer.
 * pauseTimer() cancels it, and resumeTimer() rebuilds a fresh timer from the last remaining time
 * seen in a tick. When the time runs out, the presenter is stopped, a "play_time_over" flag is
 * stored and the caller's listener is told.
 */
package com.galtenor.yungame.weiduan.presenter;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galtenor.yungame.weiduan.beans.FileConfig;
import com.galtenor.yungame.weiduan.utils.PreferenceUtils;

public class PlayTimer {

    private final PlayerPresenter listener;
    private final Handler handler;
    private CountDownTimer timer;
    private final Context context;
    /**
     * Number of one-second ticks between saves of the remaining time. The field is static, so a
     * value loaded from the config file in start() applies to every instance.
     */
    private static int saveInterval = 300;

    /**
     * Milliseconds left as of the last tick. It stays 0 until the first tick, and while it is 0,
     * resumeTimer() does nothing.
     */
    private long remainingTime = 0;
    /**
     * Set by pauseTimer() and cleared on every tick, so a resume only goes ahead after a pause
     * that no tick has followed.
     */
    private boolean paused = false;
    private int tickCount = 0;

    public interface OnTimeOverListener {
        void onTimeOver();
    }

    private OnTimeOverListener onTimeOverListener;

    public PlayTimer(Context context, PlayerPresenter listener) {
        this.context = context;
        this.listener = listener;
        // Bound to the main looper, so a resumed timer is always created and started on the main
        // thread.
        handler = new Handler(Looper.getMainLooper());
    }

    public static void startTimerIfNotNull(PlayTimer timer) {
        if (timer != null) {
            timer.startTimer();
        }
    }

    public static void resumeTimerIfNotNull(PlayTimer timer) {
        if (timer != null) {
            timer.resumeTimer();
        }
    }

    public static void pauseTimerIfNotNull(PlayTimer timer) {
        if (timer != null) {
            timer.pauseTimer();
        }
    }

    /**
     * 开始计时
     * @param specifyTime 计时的默认值 单位秒
     * @param listener 计时结束回调
     */
    public void start(long specifyTime, OnTimeOverListener listener) {
        // Optional JSON config in the app's external data directory. When it loaded, it supplies
        // the default duration and the save interval.
        FileConfig config = new FileConfig("/sdcard/Android/data/" + context.getPackageName() + "/yuntest.json");
        onTimeOverListener = listener;
        long countDownTime = specifyTime;
        if (config.loaded) {
            // The stored "last_time" is read with config.time as its fallback. A stored value
            // holds milliseconds, while the fallback is in seconds.
            countDownTime = PreferenceUtils.getLong(context, "last_time", config.time);
            saveInterval = config.recordTime;
            //与默认值相同说明尚未保存过剩余时间，需要从秒换算为毫秒
            countDownTime = (countDownTime == config.time) ? (countDownTime * 1000) : countDownTime;
        } else {
            countDownTime = PreferenceUtils.getLong(context, "last_time", specifyTime);
            // Same rule with specifyTime as the fallback. For example, specifyTime 600 with
            // nothing stored gives 600 * 1000 = 600000 ms, while a stored 123000 is used as it is.
            countDownTime = (countDownTime == specifyTime) ? (countDownTime * 1000) : countDownTime;
        }
        createTimer(countDownTime);
    }

    public void createTimer(long countDownTime) {
        // One tick per second, so tickCount counts elapsed seconds since this timer was created.
        timer = new CountDownTimer(countDownTime, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                remainingTime = millisUntilFinished;
                paused = false;
                tickCount++;

                // With saveInterval 300, the remaining milliseconds are written on every 300th
                // tick, about every five minutes of play.
                if (tickCount % saveInterval == 0) {
                    PreferenceUtils.putValue(context, "last_time", remainingTime);
                }
            }

            @Override
            public void onFinish() {
                // The presenter is stopped and the over flag stored before the listener is
                // notified.
                listener.stop();
                PreferenceUtils.putValue(context, "play_time_over", true);
                onTimeOverListener.onTimeOver();
            }
        };

    }

    public void startTimer() {
        if (timer != null) {
            timer.start();
        }
    }

    public void resumeTimer() {
        // The timer is only rebuilt after at least one tick and a later pause. Starting it anew
        // from remainingTime continues the countdown where it was cancelled.
        if (remainingTime != 0 && paused) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    createTimer(remainingTime);
                    timer.start();
                }
            });
        }
    }

    public void pauseTimer() {
        paused = true;
        if (timer != null) {
            timer.cancel();
            Log.d("game_time", "pause");
        }
    }
}
