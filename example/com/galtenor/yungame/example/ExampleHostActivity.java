/*
 * Builds a screen from three layers: the SDK game view, an ImeInput strip and a TextView log. It
 * then starts the game entirely inside onCreate. The view is set up first with this activity as
 * YunGameListener and with the ImeInput; the optional game time and debug mode follow, and play
 * comes last with the intent's extras. The activity's resume, pause, stop and destroy are passed
 * on to the view in the same order. Every SDK callback, from the listener and from YunGameMessage,
 * goes through show, which logs it and appends it to the TextView.
 */
package com.galtenor.yungame.example;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galtenor.yungame.ime.ImeInput;
import com.galtenor.yungame.weiduan.YunGameListener;
import com.galtenor.yungame.weiduan.YunGameTextureView;
import com.galtenor.yungame.weiduan.YunGameView;
import com.galtenor.yungame.weiduan.model.YunGameMessage;
import com.galtenor.yungame.weiduan.model.YunGameMessageListener;

/**
 * An example host of the cloud-game SDK: embeds a YunGameView (a YunGameTextureView with the extra
 * texture_view=true), starts it with onCreate and play, forwards its lifecycle, shows every
 * YunGameListener callback and, prefixed "YunGameMessage", its YunGameMessage's, and answers the
 * game's async messages at once. Its intent's extras are the play bundle (bitrate, game_fps,
 * release_yun_time, ...); game_time, when given, is the play-time limit in seconds; local_debug=true
 * turns on the SDK's local debug mode.
 */
public class ExampleHostActivity extends Activity implements YunGameListener {
    private static final String TAG = "ExampleHost";

    /** The SDK view's calls that this host makes; YunGameView and YunGameTextureView both have them. */
    private interface GameView {
        void onCreate(Activity activity, YunGameListener listener, ImeInput imeInput);

        void setGameTime(long grantTime, YunGameListener listener);

        void setLocalDebugMode(boolean enable);

        void play(Bundle param);

        void onResume();

        void onPause();

        void onStop();

        void onDestroy();

        void sendAsyncMessageResult(Bundle message, String resultCode);
    }

    /**
     * Adds only the GameView type, so that one field can hold either SDK view; the interface
     * methods are met by the ones the SDK class already has.
     */
    private static class SurfaceGameView extends YunGameView implements GameView {
        SurfaceGameView(Context context) {
            super(context);
        }
    }

    private static class TextureGameView extends YunGameTextureView implements GameView {
        TextureGameView(Context context) {
            super(context);
        }
    }

    /**
     * Set once in onCreate; every lifecycle method and callback below relies on onCreate having
     * run.
     */
    private GameView gameView;
    /**
     * Receives the SDK's messages apart from the listener callbacks, with its own prefix in the
     * log; it is torn down in onDestroy before the game view.
     */
    private YunGameMessage messages;
    private ImeInput imeInput;
    private TextView events;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        // Without the texture_view extra, or with it false, the default SurfaceGameView (a
        // YunGameView) is used.
        gameView = getIntent().getBooleanExtra("texture_view", false)
                ? new TextureGameView(this) : new SurfaceGameView(this);
        imeInput = new ImeInput(this);
        events = new TextView(this);
        // The cast holds because both GameView classes are Views. The game view is added first,
        // and FrameLayout draws later children on top, so the input strip and the log lie over it.
        root.addView((View) gameView);
        // Full width but only as tall as its content, placed at the frame's top-left by
        // FrameLayout's default gravity.
        root.addView(imeInput, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        root.addView(events);
        setContentView(root);

        messages = new YunGameMessage(this);
        messages.setYunGameMessageListener(new YunGameMessageListener() {
            @Override
            public void onYunGameMessageChange(Intent intent) {
                show("YunGameMessage onYunGameMessageChange " + intent);
            }

            @Override
            public void onCustomizeMessageChange(String message) {
                show("YunGameMessage onCustomizeMessageChange " + message);
            }
        });
        // Comes first so the view has the activity, listener and ImeInput before the game-time,
        // debug and play calls that follow.
        gameView.onCreate(this, this, imeInput);
        // hasExtra keeps the limit unset when the extra is absent, so getLongExtra's default of 0
        // only matters for a value that is not a long.
        if (getIntent().hasExtra("game_time")) {
            gameView.setGameTime(getIntent().getLongExtra("game_time", 0), this);
        }
        if (getIntent().getBooleanExtra("local_debug", false)) {
            gameView.setLocalDebugMode(true);
        }
        // getExtras is null for an intent without extras, so play always gets a Bundle. The whole
        // bundle is passed on, texture_view, game_time and local_debug included.
        Bundle play = getIntent().getExtras();
        gameView.play(play != null ? play : new Bundle());
    }

    @Override
    protected void onResume() {
        super.onResume();
        gameView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        gameView.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        gameView.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // YunGameMessage is released before the game view, and both after the activity's own
        // onDestroy.
        messages.onDestroy();
        gameView.onDestroy();
    }

    /**
     * Callbacks can come from other threads. runOnUiThread appends at once on the UI thread and
     * posts from anywhere else, so show can be called from any thread, while the log line is
     * written immediately.
     */
    private void show(final String event) {
        Log.i(TAG, event);
        runOnUiThread(() -> events.append(event + "\n"));
    }

    @Override
    public void onError(String msg) {
        show("onError " + msg);
    }

    @Override
    public void onEchoDelay(int delay) {
        show("onEchoDelay " + delay);
    }

    @Override
    public void onBitrateChange(int kbps) {
        show("onBitrateChange " + kbps);
    }

    @Override
    public void onYunGameFpsChange(int fps) {
        show("onYunGameFpsChange " + fps);
    }

    @Override
    public void onYunGameLossPacketChange(int lossRate) {
        show("onYunGameLossPacketChange " + lossRate);
    }

    @Override
    public void onYunGameMessageChange(Intent data) {
        show("onYunGameMessageChange " + data);
    }

    @Override
    public void onCustomizeMessageChange(String message) {
        show("onCustomizeMessageChange " + message);
    }

    @Override
    public void onAsyncMessageChange(Bundle message, String key) {
        // Every async message is logged and then answered at once through the game view.
        show("onAsyncMessageChange " + key + " " + message);
        // A host answers when it has done the task; this one has nothing to do.
        gameView.sendAsyncMessageResult(message, key);
    }

    @Override
    public void onYunGameTimeOver() {
        show("onYunGameTimeOver");
    }

    @Override
    public void onSuccess() {
        show("onSuccess");
    }

    @Override
    public void onYunGameDestroy() {
        show("onYunGameDestroy");
    }
}
