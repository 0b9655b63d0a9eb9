/*
 * Holds the streaming settings for one session, each with a built-in default: transport and KCP
 * video-stream flags, encoder rate and frame values, orientation and the package name. The static
 * parse method builds an instance from JSON text. It first reads three required top-level keys,
 * then an optional nested "config" object, where each key overrides its default only when present.
 * A JSONException is caught and printed, and the partly filled object is still returned. The
 * getters and setters only read and write fields, and toString puts most fields on one line for
 * logging.
 */
package com.galtenor.yungame.weiduan.beans.config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 串流相关配置
 */
public class StreamConfig {

    /**
     * 是否使用远端的输入法
     */
    private boolean remoteIme = true;

    /**
     * 是否使用远端的proxy
     */
    private boolean remoteNetProxy = false;

    /**
     * Has no default and stays null unless parse reads the required top-level key
     * "real_package_name".
     */
    private String realPackageName;
    /**
     * 是否开启udp协议
     */
    private boolean transportTypeUdp = true;
    /**
     * 是否开启kcp NackMode 模式
     */
    private boolean videoStreamKcpNackMode = true;
    /**
     * 是否开启kcp 前向纠错
     */
    private boolean videoStreamKcpRsFec = true;
    /**
     * 是否开启kcp 均匀且匀速发送模式
     */
    private boolean videoStreamKcpPaceSendMode = false;
    /**
     * 是否开启kcp 抖动缓冲
     */
    private boolean videoStreamKcpEnableJitterBuffer = true;
    /**
     * 是否开启kcp使用基于丢包率的QoS
     */
    private boolean enableKcpPacketLossBasedQos = false;
    /**
     * 是否启动低延迟模式
     */
    private boolean enableLowDelayMode = false;
    /**
     * CBR模式
     * -1,默认
     */
    private int cbrMode = -1;
    /**
     * I帧间隔，默认3000
     */
    private int videoIFrame = 3000;
    /**
     * fps
     */
    private int videoFps = 30;
    /**
     * 当前目标比特率，-1表示未配置
     */
    private int bitrate = -1;
    /**
     * 最大允许比特率
     * -1,默认
     */
    private int maxBitrate = -1;
    /**
     * 方向
     */
    private int orientation;

    /**
     * Defaults to 0, unlike the -1 "not configured" markers used by cbrMode, bitrate and
     * maxBitrate; parse changes it only when the nested config gives a value other than -1.
     */
    private int idrInterval = 0;

    /**
     * Required keys are read with get*, which throw when a key is absent or of the wrong type,
     * while every key under "config" is read with optInt and a fallback of -1. Example:
     * {"apkfrom":1,"orientation":0,"real_package_name":"a","config":{"videoFps":60,"remoteIme":0}}
     * gives videoFps 60, remoteIme false, orientation 0 and every other field at its default.
     */
    public static StreamConfig parse(String json) {
        StreamConfig streamConfig = new StreamConfig();
        try {
            JSONObject jsonObject = new JSONObject(json);
            // The order of the required reads matters: if one throws, control jumps to the catch,
            // so the later required keys and the whole config block are skipped and keep their
            // defaults. apkfrom must still be a valid integer even though setApkFrom drops the
            // value.
            streamConfig.setApkFrom(jsonObject.getInt("apkfrom"));
            streamConfig.setOrientation(jsonObject.getInt("orientation"));
            streamConfig.setRealPackageName(jsonObject.getString("real_package_name"));

            // optJSONObject gives null when "config" is missing or is not an object, and an empty
            // object is skipped as well, so both cases leave every tunable at its default.
            JSONObject config = jsonObject.optJSONObject("config");
            if (config != null && config.length() > 0) {
                // Every boolean flag below follows one pattern: -1, which is also what an absent
                // key yields, keeps the default, 1 means true, and any other integer, such as 0 or
                // 2, means false.
                int ime = config.optInt("remoteIme", -1);
                if (ime != -1) {
                    streamConfig.setRemoteIme(ime == 1);
                }
                int proxy = config.optInt("remoteNetProxy", -1);
                if (proxy != -1) {
                    streamConfig.setRemoteNetProxy(proxy == 1);
                }

                int udp = config.optInt("transportTypeUdp", -1);
                if (udp != -1) {
                    streamConfig.setTransportTypeUdp(udp == 1);
                }

                int nackMode = config.optInt("videoStreamKcpNackMode", -1);
                if (nackMode != -1) {
                    streamConfig.setVideoStreamKcpNackMode(nackMode == 1);
                }

                int rsFer = config.optInt("videoStreamKcpRsFec", -1);
                if (rsFer != -1) {
                    streamConfig.setVideoStreamKcpRsFec(rsFer == 1);
                }

                int paceSendMode = config.optInt("videoStreamKcpPaceSendMode", -1);
                if (paceSendMode != -1) {
                    streamConfig.setVideoStreamKcpPaceSendMode(paceSendMode == 1);
                }

                int jitterBuffer = config.optInt("videoStreamKcpEnableJitterBuffer", -1);
                if (jitterBuffer != -1) {
                    streamConfig.setVideoStreamKcpEnableJitterBuffer(jitterBuffer == 1);
                }

                int lossQos = config.optInt("enableKcpPacketLossBasedQos", -1);
                if (lossQos != -1) {
                    streamConfig.setEnableKcpPacketLossBasedQos(lossQos == 1);
                }

                int lowDelay = config.optInt("enableLowDelayMode", -1);
                if (lowDelay != -1) {
                    streamConfig.setEnableLowDelayMode(lowDelay == 1);
                }

                // Integer settings use -1 the same way, so a config cannot set any of them to -1
                // explicitly; for cbrMode, bitrate and maxBitrate that equals the default, but
                // videoIFrame then stays 3000 and idrInterval stays 0.
                int cbrMode = config.optInt("cbrMode", -1);
                if (cbrMode != -1) {
                    streamConfig.setCbrMode(cbrMode);
                }


                // Any value other than -1 is stored as given, including 0 or other negatives; no
                // range check is made here.
                int videoIFrame = config.optInt("videoIFrame", -1);
                if (videoIFrame != -1) {
                    streamConfig.setVideoIFrame(videoIFrame);
                }

                int videoFps = config.optInt("videoFps", -1);
                if (videoFps != -1) {
                    streamConfig.setVideoFps(videoFps);
                }

                int bitrate = config.optInt("bitrate", -1);
                if (bitrate != -1) {
                    streamConfig.setBitrate(bitrate);
                }


                int maxBitrate = config.optInt("maxBitrate", -1);
                if (maxBitrate != -1) {
                    streamConfig.setMaxBitrate(maxBitrate);
                }

                int idrInterval = config.optInt("idrInterval", -1);
                if (idrInterval != -1) {
                    streamConfig.setIdrInterval(idrInterval);
                }
            }

        } catch (JSONException e) {
            // Failures are only printed; the returned object holds whatever was set before the
            // failing read.
            e.printStackTrace();
        }
        return streamConfig;
    }

    public boolean isRemoteIme() {
        return remoteIme;
    }

    public void setRemoteIme(boolean remoteIme) {
        this.remoteIme = remoteIme;
    }

    public boolean isRemoteNetProxy() {
        return remoteNetProxy;
    }

    public void setRemoteNetProxy(boolean remoteNetProxy) {
        this.remoteNetProxy = remoteNetProxy;
    }

    public boolean isTransportTypeUdp() {
        return transportTypeUdp;
    }

    public void setTransportTypeUdp(boolean transportTypeUdp) {
        this.transportTypeUdp = transportTypeUdp;
    }

    public boolean isVideoStreamKcpNackMode() {
        return videoStreamKcpNackMode;
    }

    public void setVideoStreamKcpNackMode(boolean videoStreamKcpNackMode) {
        this.videoStreamKcpNackMode = videoStreamKcpNackMode;
    }

    public boolean isVideoStreamKcpRsFec() {
        return videoStreamKcpRsFec;
    }

    public void setVideoStreamKcpRsFec(boolean videoStreamKcpRsFec) {
        this.videoStreamKcpRsFec = videoStreamKcpRsFec;
    }

    public boolean isVideoStreamKcpPaceSendMode() {
        return videoStreamKcpPaceSendMode;
    }

    public void setVideoStreamKcpPaceSendMode(boolean videoStreamKcpPaceSendMode) {
        this.videoStreamKcpPaceSendMode = videoStreamKcpPaceSendMode;
    }

    public boolean isVideoStreamKcpEnableJitterBuffer() {
        return videoStreamKcpEnableJitterBuffer;
    }

    public void setVideoStreamKcpEnableJitterBuffer(boolean videoStreamKcpEnableJitterBuffer) {
        this.videoStreamKcpEnableJitterBuffer = videoStreamKcpEnableJitterBuffer;
    }

    public boolean isEnableKcpPacketLossBasedQos() {
        return enableKcpPacketLossBasedQos;
    }

    public void setEnableKcpPacketLossBasedQos(boolean enableKcpPacketLossBasedQos) {
        this.enableKcpPacketLossBasedQos = enableKcpPacketLossBasedQos;
    }

    public boolean isEnableLowDelayMode() {
        return enableLowDelayMode;
    }

    public void setEnableLowDelayMode(boolean enableLowDelayMode) {
        this.enableLowDelayMode = enableLowDelayMode;
    }

    public int getCbrMode() {
        return cbrMode;
    }

    public void setCbrMode(int cbrMode) {
        this.cbrMode = cbrMode;
    }

    public int getVideoIFrame() {
        return videoIFrame;
    }

    public void setVideoIFrame(int videoIFrame) {
        this.videoIFrame = videoIFrame;
    }

    public int getVideoFps() {
        return videoFps;
    }

    public void setVideoFps(int videoFps) {
        this.videoFps = videoFps;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public int getMaxBitrate() {
        return maxBitrate;
    }

    public void setMaxBitrate(int maxBitrate) {
        this.maxBitrate = maxBitrate;
    }

    // 来源值不保存
    public void setApkFrom(int apkFrom) {
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getIdrInterval() {
        return idrInterval;
    }

    public void setIdrInterval(int idrInterval) {
        this.idrInterval = idrInterval;
    }

    public String getRealPackageName() {
        return realPackageName;
    }

    public void setRealPackageName(String realPackageName) {
        this.realPackageName = realPackageName;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // Each field starts with a space, and orientation is not part of the output.
        sb.append(" RealPackage: '").append(realPackageName).append('\'');
        sb.append(" RemoteIme: ").append(remoteIme);
        sb.append(" RemoteNetProxy: ").append(remoteNetProxy);
        sb.append(" TransportTypeUdp: ").append(transportTypeUdp);
        sb.append(" VideoStreamKcpNackMode: ").append(videoStreamKcpNackMode);
        sb.append(" VideoStreamKcpRsFec: ").append(videoStreamKcpRsFec);
        sb.append(" VideoStreamKcpPaceSendMode: ").append(videoStreamKcpPaceSendMode);
        sb.append(" VideoStreamKcpEnableJitterBuffer: ").append(videoStreamKcpEnableJitterBuffer);
        sb.append(" EnableKcpPacketLossBasedQos: ").append(enableKcpPacketLossBasedQos);
        sb.append(" EnableLowDelayMode: ").append(enableLowDelayMode);
        sb.append(" CbrMode: ").append(cbrMode);
        sb.append(" VideoIFrame: ").append(videoIFrame);
        sb.append(" VideoFps: ").append(videoFps);
        sb.append(" Bitrate: ").append(bitrate);
        sb.append(" MaxBitrate: ").append(maxBitrate);
        sb.append(" IdrInterval: ").append(idrInterval);
        return sb.toString();
    }

}
