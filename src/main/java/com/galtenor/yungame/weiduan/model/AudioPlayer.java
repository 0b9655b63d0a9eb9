/*
 * Plays a remote audio stream with IjkMediaPlayer, one player at a time. startPlayback tears down
 * any existing player and builds a new one with low-latency options. It then sets the source and
 * the music stream type, starts asynchronous preparation and starts playback. getPlayer exposes
 * the current instance, and release stops and frees it.
 */
package com.galtenor.yungame.weiduan.model;

import android.media.AudioManager;
import android.util.Log;

import java.io.IOException;

import com.galtenor.yungame.weiduan.presenter.PlayerPresenter;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * 音频播放类
 */
public class AudioPlayer {
    private IjkMediaPlayer player = null;

    public AudioPlayer(PlayerPresenter presenter) {
    }

    /**
     * Stops and then releases, each step in its own try, so a failing stop still lets release run;
     * exceptions are swallowed.
     */
    private void releasePlayer(IjkMediaPlayer player) {
        if (player == null) return;
        try {
            player.stop();
        } catch (Exception e) {}
        try {
            player.release();
        } catch (Exception e) {}
    }

    public void startPlayback(String streamUrl) {
        if (player != null) {
            Log.i("lbclda:ijkAudPlay", "destroy old audio player");
            player.stop();
            player.release();
            player = null;
        }
        player = new IjkMediaPlayer();
        // A small probe size and a zero analyze duration shorten stream probing, and packet
        // buffering is off, so playback begins with little startup delay.
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 2048);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "flush_packets", 1);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 0);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "fpsprobesize", 32);
        try {
            player.setDataSource(streamUrl);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        } catch (IOException e) {
            Log.w("lbclda:ijkAudPlay", "failed to set data source:" + e.toString());
            // On failure the player is released and the field cleared, so getPlayer returns null.
            release();
            return;
        }
        player.prepareAsync();
        player.start();
    }

    public IjkMediaPlayer getPlayer() {
        return player;
    }

    public void release() {
        releasePlayer(player);
        player = null;
    }
}
