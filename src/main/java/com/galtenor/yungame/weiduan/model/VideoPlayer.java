/*
 * Plays a remote video stream with IjkMediaPlayer onto the host's surface, keeping one player at a
 * time. startPlayback destroys any existing player and builds a new one with low-latency and
 * buffering options. It then attaches the surface from presenter.getHost(), sets the source,
 * prepares asynchronously and starts. getPlayer returns the current instance, which is null after
 * release or after a failed source.
 */
package com.galtenor.yungame.weiduan.model;

import android.util.Log;

import java.io.IOException;

import com.galtenor.yungame.weiduan.presenter.PlayerPresenter;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * 视频播放类
 */
public class VideoPlayer {
    private final PlayerPresenter presenter;
    private IjkMediaPlayer player = null;

    public VideoPlayer(PlayerPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Each step is in its own try, so release still runs if stop throws; failures are ignored.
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
            Log.i("lbclda:IjkVPlay", "destroy old player");
            player.stop();
            player.release();
            player = null;
        }
        player = new IjkMediaPlayer();
        // MediaCodec hardware decoding is requested for every video codec.
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-all-videos", 1);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 2048);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "flush_packets", 1);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1);

        // Zero high-water marks let playback resume without waiting for buffered time;
        // max-buffer-size is 1024 * 1024 = 1048576 bytes.
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "first-high-water-mark-ms", 0);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "next-high-water-mark-ms", 0);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "last-high-water-mark-ms", 0);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "min-frames", 60);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max-buffer-size", 1024 * 1024);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "video-pictq-size", 60);

        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 0);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "fpsprobesize", 32);
        // The surface is read once here, so it must exist before startPlayback; a surface created
        // later is not attached.
        player.setSurface(presenter.getHost().getViewSurface());
        try {
            player.setDataSource(streamUrl);
        } catch (IOException e) {
            Log.w("lbclda:IjkVPlay", "failed to set data source:" + e.toString());
            // The player is released and the field cleared on failure; getPlayer then returns null.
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
