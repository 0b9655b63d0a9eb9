package com.galtenor.yungame.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galtenor.yungame.ime.ImeInput;
import com.galtenor.yungame.weiduan.YunGameListener;
import com.galtenor.yungame.weiduan.YunGameView;

/**
 * An example host of the cloud-game SDK: embeds a YunGameView, starts it with onCreate and play,
 * forwards its lifecycle and shows every YunGameListener callback. Its intent's extras are the play
 * bundle (bitrate, game_fps, release_yun_time, ...); game_time, when given, is the play-time limit in
 * seconds.
 */
public class ExampleHostActivity extends Activity implements YunGameListener {
    private static final String TAG = "ExampleHost";

    private YunGameView gameView;
    private ImeInput imeInput;
    private TextView events;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        gameView = new YunGameView(this);
        imeInput = new ImeInput(this);
        events = new TextView(this);
        root.addView(gameView);
        root.addView(imeInput, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        root.addView(events);
        setContentView(root);

        gameView.onCreate(this, this, imeInput);
        if (getIntent().hasExtra("game_time")) {
            gameView.setGameTime(getIntent().getLongExtra("game_time", 0), this);
        }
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
        gameView.onDestroy();
    }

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
        show("onAsyncMessageChange " + key + " " + message);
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
