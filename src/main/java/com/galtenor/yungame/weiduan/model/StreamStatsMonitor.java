/*
 * Builds a status string of stream statistics on each updateStats call, from counter differences
 * since the previous call. In remote-render mode it reads cumulative byte counters from the
 * session and turns their differences into kbps. Otherwise it takes the bitrate from the raw video
 * decoder. RTT and loss are stored when they arrive and used at the next update.
 */
package com.galtenor.yungame.weiduan.model;

import android.util.Log;

import com.galtenor.cloudapp.player.ZMCAPlayerController;
import com.galtenor.yungame.client.VideoDecoder;
import com.galtenor.yungame.weiduan.presenter.PlayerPresenter;

public class StreamStatsMonitor {
    private final PlayerPresenter presenter;
    /**
     * 0 until the first update, which only records counters, because a rate needs two samples.
     */
    private long lastTimeMs = 0;
    private int rttMs = 0;
    private long lastRxBytes = 0;
    private long lastUncompRxBytes = 0;
    private long lastTextureRxBytes = 0;
    private long lastBufferRxBytes = 0;
    private long lastVertexRxBytes = 0;
    private long lastTxBytes = 0;
    private float packetLoss = 0;
    private int rtt2Ms = 0;
    private boolean lossReported = false;
    private String statusText;

    private StatsListener listener;

    public interface StatsListener {
        void onBitrateChanged(int bitrate);
        void onLossChanged(int loss);
    }

    public StreamStatsMonitor(PlayerPresenter presenter) {
        this.presenter = presenter;
    }

    public void setListener(StatsListener listener) {
        this.listener = listener;
    }

    public void updateStats() {
        ZMCAPlayerController.Session session = presenter.getSession().getSession();
        statusText = "";
        long now = System.currentTimeMillis();
        long rxBytes = 0;
        long uncompRxBytes = 0;
        long textureRxBytes = 0;
        long bufferRxBytes = 0;
        long vertexRxBytes = 0;
        long txBytes = 0;
        if (presenter.isRemoteRender()) {
            rxBytes = session == null ? 0 : session.getGlRenderTotalRxBytes();
            uncompRxBytes = session == null ? 0 : session.getGlRenderTotalRxUncompressedBytes();
            textureRxBytes = session == null ? 0 : session.getGlRenderTotalRxGlDataBytes(0);
            bufferRxBytes = session == null ? 0 : session.getGlRenderTotalRxGlDataBytes(1);
            vertexRxBytes = session == null ? 0 : session.getGlRenderTotalRxGlDataBytes(2);
            txBytes = session == null ? 0 : session.getGlRenderTotalTxUncompressedBytes();
        }
        if (lastTimeMs != 0) {
            statusText += "  Rtt:" + rttMs + "ms";
            if (presenter.isRemoteRender()) {
                // Bytes to kilobits per second: 256,000 new bytes over 2,000 ms gives
                // 256000*8/2/1024 = 1000 kbps.
                int bitrate = (int)((rxBytes - lastRxBytes) * 8.0f / ((now - lastTimeMs) / 1000.0f) / 1024);
                statusText += "  Bitrate:" + bitrate + "kbps";

                int originalBitrate = (int)((uncompRxBytes - lastUncompRxBytes) * 8.0f / ((now - lastTimeMs) / 1000.0f) / 1024);
                // Compressed received rate as a percent of the uncompressed rate. If
                // originalBitrate is 0, the float division gives infinity or NaN before the int
                // cast.
                statusText += "  Comp:" + (int)(bitrate / (float)originalBitrate * 100.0f) + "%";

                int textureBitrate = (int)((textureRxBytes - lastTextureRxBytes) * 8.0f / ((now - lastTimeMs) / 1000.0f) / 1024);
                int bufferBitrate = (int)((bufferRxBytes - lastBufferRxBytes) * 8.0f / ((now - lastTimeMs) / 1000.0f) / 1024);
                int vertexBitrate = (int)((vertexRxBytes - lastVertexRxBytes) * 8.0f / ((now - lastTimeMs) / 1000.0f) / 1024);
                int txBitrate = (int)((txBytes - lastTxBytes) * 8.0f / ((now - lastTimeMs) / 1000.0f) / 1024);
                statusText += "  Tx:" + txBitrate + "kbps";

                statusText += "\n";
                // Each GL data category is shown as a share of the uncompressed rate.
                statusText += "Texture:" + textureBitrate + "kbps (" + (int)(textureBitrate / (float)originalBitrate * 100.0f) + "%)";
                statusText += "  Buffer:" + bufferBitrate + "kbps (" + (int)(bufferBitrate / (float)originalBitrate * 100.0f) + "%)";
                statusText += "  Vertex:" + vertexBitrate + "kbps (" + (int)(vertexBitrate / (float)originalBitrate * 100.0f) + "%)";
            } else {
                VideoDecoder decoder = presenter.getSession().getRawVideoDecoder();
                if (decoder != null) {
                    // Decoder bitrate divided by 1000 is both shown and passed to the listener.
                    int bitrate = decoder.getBitrate() / 1000;
                    if (listener != null)
                        listener.onBitrateChanged(bitrate);
                    statusText += "  Bitrate:" + bitrate + "kbps";
                }
            }
        }

        // Loss and Rtt2 appear only after onPacketLossUpdate has run once, because the flag is
        // never cleared.
        if (lossReported) {
            statusText += "  Lost:" + (int)(packetLoss * 100) + "%";
            if (listener != null)
                listener.onLossChanged((int) (packetLoss * 100));
            statusText += "  Rtt2:" + rtt2Ms + "ms";
        }
        Log.d("YunGameStatus", "yun game status:" + statusText);
        lastTimeMs = now;
        lastRxBytes = rxBytes;
        lastUncompRxBytes = uncompRxBytes;
        lastTextureRxBytes = textureRxBytes;
        lastBufferRxBytes = bufferRxBytes;
        lastVertexRxBytes = vertexRxBytes;
        lastTxBytes = txBytes;
        // Sent on every call, with zeros until those values have been supplied.
        presenter.reportFrameStats((int)(packetLoss * 100), rttMs, rtt2Ms);
    }

    public void setRttMs(int rttMs) {
        this.rttMs = rttMs;
    }

    public void onPacketLossUpdate(int receivedPacketNum, int lostPacketNum, int rtt, int rtt2) {
        // Loss is lost over received packets: 5 lost with 95 received gives 0.0526, shown as 5%.
        // No received packets gives 0.
        packetLoss = receivedPacketNum > 0 ? lostPacketNum / (float)receivedPacketNum : 0;
        this.rtt2Ms = rtt2;
        lossReported = true;
    }

    public String getStatusText() {
        return statusText;
    }
}
