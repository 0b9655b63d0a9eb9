/*
 * Runs one cloud-game session for the host PlayerPresenter and receives every callback from that
 * session. createSession turns a StreamConfig, plus optional debug preference overrides, into
 * SessionParams and opens the session through ZMCAPlayerController; the callbacks then pass audio
 * and video frames to local decoders and pass sensor, location, camera, IME, clipboard, document
 * and app-message operations to helper models or to the host. initConnection, reconnectYunGame and
 * restartYunGame each raise connectionSeq, set connectionActive, start the session and then build
 * a CameraProxy around it, while destroyConnection tears all of that down for the matching
 * sequence only. reconnectStatus, firstConnection and connectedState carry state across
 * reconnects, and network or decoder failures lead back into reconnectYunGame.
 */
package com.galtenor.yungame.weiduan.presenter;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.media.AudioFormat;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.galtenor.cloudapp.player.ZMCAPlayerController;
import com.galtenor.cloudapp.player.ZMCAPlayerController.Session;
import com.galtenor.cloudapp.player.ZMCAPlayerController.SessionParams;
import com.galtenor.yungame.client.AudioDecoder;
import com.galtenor.yungame.client.CameraProxy;
import com.galtenor.yungame.client.MediaDecoder;
import com.galtenor.yungame.client.OpusAudioPlayer;
import com.galtenor.yungame.client.VideoDecoder;
import com.galtenor.yungame.ime.ImeInput;
import com.galtenor.yungame.weiduan.ab.AbTestManager;
import com.galtenor.yungame.weiduan.ab.AbTestUnit;
import com.galtenor.yungame.weiduan.beans.SessionName;
import com.galtenor.yungame.weiduan.beans.StreamConfig;
import com.galtenor.yungame.weiduan.beans.config.YunGameAccount;
import com.galtenor.yungame.weiduan.beans.game.RemoteCameraPreviewSubOp;
import com.galtenor.yungame.weiduan.beans.game.YunStreamConfig;
import com.galtenor.yungame.weiduan.camera.CameraCallback;
import com.galtenor.yungame.weiduan.config.Settings;
import com.galtenor.yungame.weiduan.model.ActivityLauncher;
import com.galtenor.yungame.weiduan.model.AudioRecorder;
import com.galtenor.yungame.weiduan.model.AudioPlayer;
import com.galtenor.yungame.weiduan.model.ClipboardMonitor;
import com.galtenor.yungame.weiduan.model.DocViewManager;
import com.galtenor.yungame.weiduan.model.ImeInputController;
import com.galtenor.yungame.weiduan.model.LocationReporter;
import com.galtenor.yungame.weiduan.model.RemoteVideoDecoderManager;
import com.galtenor.yungame.weiduan.model.RemoteVideoEncoderManager;
import com.galtenor.yungame.weiduan.model.SensorController;
import com.galtenor.yungame.weiduan.model.VideoPlayer;
import com.galtenor.yungame.weiduan.report.PingReporter;
import com.galtenor.yungame.weiduan.task.AsyncTask;
import com.galtenor.yungame.weiduan.utils.ApiRequests;
import com.galtenor.yungame.weiduan.utils.AppMessageUtils;
import com.galtenor.yungame.weiduan.utils.CloudUtils;
import com.galtenor.yungame.weiduan.utils.DebugUtils;
import com.galtenor.yungame.weiduan.utils.EmulatorDetector;
import com.galtenor.yungame.weiduan.utils.PermissionUtils;
import com.galtenor.yungame.weiduan.utils.PlayerBroadcasts;
import com.galtenor.yungame.weiduan.utils.YunGameUtils;
import com.galtenor.yungame.weiduan.utils.PreferenceUtils;

import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 云游戏session触发事件的代理类
 */
public class SessionPresenter implements Session.Callback {

    private static final String TAG = "lbclda:SessionCallback";

    /**
     * Owning presenter; it supplies the context, handler, game listener, stream config, reboot
     * flag and life status that the callbacks read.
     */
    private final PlayerPresenter host;
    final Context context;

    /**
     * Each helper handles one kind of remote operation; destroyConnection stops the decoder,
     * encoder, recorder, sensor, location and player helpers, while the IME, clipboard and
     * document helpers are driven by startModules, stopModules and releaseModules.
     */
    private final SensorController sensorModel;
    private final LocationReporter locationModel;
    private final DocViewManager remoteDocModel;
    private final ImeInputController imeModel;
    private final ClipboardMonitor clipDataModel;
    private final RemoteVideoDecoderManager decoderModel;
    private final RemoteVideoEncoderManager encoderModel;
    private final AudioRecorder audioRecordModel;
    /**
     * Comes from the host; this class only posts runnables and delayed what-codes (5, 7) to it and
     * does not handle them itself.
     */
    private final YunHandler handler;

    /**
     * Current remote session; null before the first startSession and after destroyConnection with
     * destroySession true, and replaced by startSession, which destroys any previous one first.
     */
    private ZMCAPlayerController.Session session = null;
    /**
     * Guards only handlerThread, in destroyConnection.
     */
    private final Object sessionLock = new Object();
    private HandlerThread handlerThread = null;

    private final SharedPreferences preferences;
    /**
     * Created lazily by onAudioOutputConfigChanged and recreated when the stream mime changes;
     * onAudioFrame drops frames while it is null.
     */
    private MediaDecoder audioDecoder = null;
    /**
     * Built in onDisplayConfigChanged for raw avc/hevc streams only, and destroyed in
     * destroyConnection and releaseRawVideo.
     */
    private VideoDecoder videoDecoder = null;
    final PingReporter statsReporter;

    /**
     * Extras string of the last onStartActivityForResult, compared with the next one to spot a
     * repeated request.
     */
    private String lastIntentUri=null;
    /**
     * True until the first onSessionConnected succeeds; it picks one-time work (connected bundle,
     * listener success, timer start) over the timer resume used for later connects.
     */
    private boolean firstConnection = true;
    boolean connectionActive = false;//游戏会话链接激活状态true 链接激活状态
    private int connectionSeq = 0;//会话链接序列,每个session创建都会导致序列自增1
    /**
     * Set to 1 by onSessionConnected and back to 0 at the start of every destroyConnection call;
     * sendActivityResult sends directly only while it is 1.
     */
    private int connectedState=0;//Session 链接状态
    /**
     * reconnectYunGame and the invalid-token branch set it to 1, onSessionConnected moves 1 to 2,
     * and a network error that arrives while it is 1 sets it to 0 and reports failure.
     */
    private int reconnectStatus = -1;//-1 还未重连 1 刚刚调用过重连 2 重连过了 0 重连后出错

    /**
     * Replaced by each onStartActivityForResult; sendActivityResult uses it only if no sequence
     * was stored in preferences.
     */
    private int requestSeq=Integer.MIN_VALUE;
    /**
     * Built after startSession in each connect path so it wraps the new session; destroyConnection
     * destroys and nulls it, so the camera callbacks check for null.
     */
    private CameraProxy cameraProxy;
    private final CameraCallback cameraCallback = new CameraCallback(this);

    /**
     * Read in onSessionConnected for the timing record and for the logged connect duration.
     */
    private long connectStartTime;//开始建立链接时间
    /**
     * Wall-clock start of the current connection, passed to ActivityLauncher.updateNotifications.
     */
    private long startTimeMillis = 0;
    private final AbTestManager abTestManager;
    /**
     * Read once in the constructor; when true, no local encoder config and no raw video decoder
     * are used.
     */
    private final boolean remoteRender;
    private final VideoPlayer videoModel;
    private final AudioPlayer audioModel;
    /**
     * Last mime from onDisplayConfigChanged; updateStreamConfig uses it to choose the HEVC or AVC
     * bitrate offset.
     */
    private String displayMime;
    /**
     * True from an accepted onStartActivityForResult until sendActivityResult answers; while set,
     * an identical repeated request is ignored.
     */
    private final AtomicBoolean startActivityForResultFlag = new AtomicBoolean(false);

    /**
     * Config of the current session; createSession stores it, and updateDockerTimeout and
     * updateStreamConfig change it in place.
     */
    StreamConfig yunGameSessionParam;

    /**
     * Builds every helper against the host; because remoteRender is read only here, changing that
     * preference affects only a presenter created later.
     */
    public  SessionPresenter(PlayerPresenter host, ImeInput imeInput) {
        this.host = host;
        context = host.getHost().getContext();

        sensorModel = new SensorController(host);
        locationModel = new LocationReporter(host);
        remoteDocModel = new DocViewManager(host);
        imeModel = new ImeInputController(host, imeInput);
        clipDataModel = new ClipboardMonitor(host);
        decoderModel = new RemoteVideoDecoderManager(host);
        encoderModel = new RemoteVideoEncoderManager(host);
        audioRecordModel = new AudioRecorder(host);
        videoModel = new VideoPlayer(host);
        audioModel = new AudioPlayer(host);

        handler = host.getHandler();
        abTestManager = AbTestManager.getInstance(context);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        remoteRender = preferences.getBoolean("pref_remote_render", false);
        statsReporter = PingReporter.getInstance(context);
    }

    /**
     * 创建session
     */
    public void startSession(StreamConfig streamConfig) {
        // Ensures one remote session per presenter; decoders and modules are not touched here,
        // since destroyConnection owns their teardown.
        if (session != null) {
            Log.i(TAG, "destroy session");
            session.destroy();
            session = null;
        }
        createSession(streamConfig);
    }

    /**
     * Debug toast showing server ip, port and account uuid; it reposts itself every 1000 ms, so it
     * keeps repeating once onSessionConnected posts it in auto-test mode.
     */
    private final Runnable toastRunnable = new Runnable() {
        @Override
        public void run() {
         Toast toast=   Toast.makeText(context,"ip:"+yunGameSessionParam.getIp()+"port:"+yunGameSessionParam.getPort()+"uuid:"+host.getGameSession().getAccount().getUuid(),Toast.LENGTH_LONG);
         toast.show();
         handler.postDelayed(this,1000);
        }
    };

    /**
     * 创建链接
     */
    private void createSession(StreamConfig streamConfig) {
        // Stored first so that onSessionConnected can check the package name and measure the time
        // to connect.
        yunGameSessionParam = streamConfig;
        connectStartTime = SystemClock.elapsedRealtime();

        // Values from the server's extra config are the defaults here; the debug block below may
        // replace all of them.
        com.galtenor.yungame.weiduan.beans.config.StreamConfig yunGameConfig=streamConfig.getExtraConfig();
        boolean disableDataCache = false;
        boolean remoteIme = yunGameConfig.isRemoteIme();
        boolean remoteNetProxy = yunGameConfig.isRemoteNetProxy();
        // 1 selects UDP and 0 the other transport; every KCP option below is applied only when
        // this is non-zero.
        int transportType = yunGameConfig.isTransportTypeUdp() ? 1 : 0;
        boolean disableGlBufferDataCache = false;
        boolean enableUiAutomation = false;
        boolean videoStreamKcpNackMode = yunGameConfig.isVideoStreamKcpNackMode();
        boolean videoStreamKcpRsFec = yunGameConfig.isVideoStreamKcpRsFec();
        boolean videoStreamKcpPaceSendMode = yunGameConfig.isVideoStreamKcpPaceSendMode();
        boolean videoStreamKcpEnableJitterBuffer = yunGameConfig.isVideoStreamKcpEnableJitterBuffer();
        boolean enableKcpPacketLossBasedQos = yunGameConfig.isEnableKcpPacketLossBasedQos();
        int cbrMode = yunGameConfig.getCbrMode();
        // A positive server CBR mode replaces the config's bitrate mode; zero or negative leaves
        // it as it is.
        if (cbrMode > 0) {
            streamConfig.setBitrateMode(cbrMode);
        }
        int videoIFrame = yunGameConfig.getVideoIFrame();
        int fps = streamConfig.getFps();
        // Low-delay mode follows the hardware-decode flag unless the debug preference replaces it.
        boolean enableLowDelayMode = streamConfig.isHardwareDecodeEnabled();

        //开启调试参数的处理
        if (Settings.enabled) {
            // In debug mode every option comes from preferences, with its own defaults; for
            // example remoteIme defaults to true here whatever the server sent.
            Log.d(TAG, "createSession DEBUG setting");
            disableDataCache = preferences.getBoolean("pref_force_disable_data_cache", false);
            remoteIme = preferences.getBoolean("pref_remote_ime", true);
            remoteNetProxy = preferences.getBoolean("pref_remote_net_proxy", false);
            transportType = preferences.getBoolean("pref_transport_type_udp", true) ? 1 : 0;
            disableGlBufferDataCache = preferences.getBoolean("pref_force_disable_gl_buffer_data_cache", false);
            enableUiAutomation = preferences.getBoolean("pref_enable_ui_automation", false);
            videoStreamKcpNackMode = preferences.getBoolean("pref_video_stream_kcp_nack_mode", true);
            videoStreamKcpRsFec = preferences.getBoolean("pref_video_stream_kcp_rs_fec", true);
            videoStreamKcpPaceSendMode = preferences.getBoolean("pref_video_stream_kcp_pace_send_mode", false);
            videoStreamKcpEnableJitterBuffer = preferences.getBoolean("pref_video_stream_kcp_enable_jitter_buffer", true);
            enableKcpPacketLossBasedQos = preferences.getBoolean("pref_enable_kcp_packet_loss_based_qos", true);
            enableLowDelayMode = preferences.getBoolean("pref_enable_low_delay_mode", true);
            //默认 CBR
            if (preferences.getBoolean("pref_video_cbr_mode", true)) {
                // Preference true gives bitrate mode 2 and false gives mode 1.
                streamConfig.setBitrateMode(2);
            } else {
                streamConfig.setBitrateMode(1);
            }
            videoIFrame = preferences.getInt("pref_video_i_frame", 3000);
            // A stored bitrate of 0 leaves the config's bitrate as it is.
            int bitrate = preferences.getInt("pref_bitrate", 0);
            if (bitrate != 0) {
                streamConfig.setBitrate(preferences.getInt("pref_bitrate", 3000000));
            }
            //调试信息，改链接ip port
            if (preferences.getBoolean("pref_fix_ip_port", false)) {
                // The override applies only when both values are usable; for example a stored ip
                // with port 0 is ignored and the server address stays.
                int port = preferences.getInt("pref_server_port", 0);
                String ip = preferences.getString("pref_server_ip", null);
                if (ip != null && !ip.isEmpty() && port > 0) {
                    streamConfig.setIp(ip);
                    streamConfig.setPort(port);
                }
            }
            // Out-of-range values fall back: 90 becomes 30, while 20 and 60 are kept.
            fps = preferences.getInt("pref_video_fps", 30);
            if (fps < 20 || fps > 60) {
                fps = 30;
            }
        }
        // Space-separated extension tokens, each with a trailing space; empty when neither debug
        // flag is on.
        String glExtensions = "";
        if (disableDataCache) {
            glExtensions += "ANDROID_EMU_rgr_force_disable_data_cache ";
        }
        if (disableGlBufferDataCache) {
            glExtensions += "ANDROID_EMU_rgr_force_disable_gl_buffer_data_cache ";
        }

        SessionParams sessionParams = new SessionParams();
        sessionParams.serverAddr = streamConfig.getIp();
        sessionParams.serverPort = streamConfig.getPort();
        sessionParams.token = streamConfig.getToken();
        sessionParams.displayWidth = streamConfig.getWidth();
        sessionParams.displayHeight = streamConfig.getHeight();
        sessionParams.displayDpi = streamConfig.getDpi();
        sessionParams.homePackage = streamConfig.getPackageName();
        sessionParams.optionalGlExtensions = glExtensions;
        sessionParams.glDataCacheDir = context.getDir("GLCache", Context.MODE_PRIVATE).getAbsolutePath();
        sessionParams.glDcoThreshold = 256 * 1024;
        sessionParams.remoteStorageDir = null;
        // The DNS servers are passed as one semicolon-separated string.
        sessionParams.remoteDnsServers = TextUtils.join(";", new String[]{
                "114.114.114.114",
                "8.8.8.8",
        });
        sessionParams.transportType = transportType;
        sessionParams.fpsBasedQosParams = new SessionParams.FpsBasedQosParams(300, 1000);

        // Bootmode 1 is forced while the host's reboot flag is set, unless the game type is 1;
        // onSessionConnected clears that flag, so only the next session is affected.
        if (host.getRebootFlag().get() && host.getCurrentGame().getGameType() != 1) {
            sessionParams.bootMode = 1;
        } else {
            sessionParams.bootMode = streamConfig.getBoot();
        }
        sessionParams.setEnableAmBroadcast(true);
        sessionParams.setRemoteRender(remoteRender);
        sessionParams.setRemoteIme(remoteIme);
        sessionParams.setRemoteNetProxy(remoteNetProxy);
        sessionParams.setEnableUiAutomation(enableUiAutomation);
        
        // Under the dynamic-stream A/B behavior all KCP options are applied for UDP, the jitter
        // buffer only with local rendering and packet-loss QoS only with NACK mode on; otherwise
        // only NACK mode is set, and only for UDP.
        if(abTestManager.isCurrentBehavior(AbTestUnit.BEHAVIOR_C1_DYNAMIC_STREAM)) {
            if (transportType != 0) {
                sessionParams.setEnableVideoStreamKcpNackMode(videoStreamKcpNackMode);
                sessionParams.setEnableVideoStreamKcpRsFec(videoStreamKcpRsFec);
                sessionParams.setEnableVideoStreamKcpPaceSendMode(videoStreamKcpPaceSendMode);
                if(!remoteRender) {
                    sessionParams.setEnableVideoStreamKcpJitterBuffer(videoStreamKcpEnableJitterBuffer);
                }
                if (videoStreamKcpNackMode) {
                    sessionParams.setEnableKcpPacketLossBasedQos(enableKcpPacketLossBasedQos);
                }
            }
            sessionParams.setEnableLowDelayMode(enableLowDelayMode);
            Log.d(TAG, "create Dynamic stream KcpNackMode:"
                    + videoStreamKcpNackMode + " KcpRsFec:" + videoStreamKcpRsFec + " KcpPaceSendMode:"
                    + videoStreamKcpPaceSendMode + " KcpEnableJitterBuffer:" + videoStreamKcpEnableJitterBuffer
                    + " KcpPacketLossBasedQos:" + enableKcpPacketLossBasedQos + " LowDelayMode:" + enableLowDelayMode);
        } else {
            if (transportType != 0) {
                sessionParams.setEnableVideoStreamKcpNackMode(videoStreamKcpNackMode);
            }
        }

        // The initial encoder config is built only for local rendering; any bitrate mode other
        // than 1 or 2 is forced to 2, and the normalized value is written back to streamConfig.
        if(!remoteRender) {
            SessionParams.VideoStreamEncCfg videoStreamCfg = new SessionParams.VideoStreamEncCfg();
            if (streamConfig.getBitrateMode() != 1 && streamConfig.getBitrateMode() != 2) {
                streamConfig.setBitrateMode(2); //默认CBR
            }
            videoStreamCfg.bitrateMode = streamConfig.getBitrateMode();
            // Bitrate order of precedence: the server extra bitrate, then an existing positive
            // bitrate, then 3,000,000. For example config 0 with extra 0 gives 3,000,000, and
            // extra 4,000,000 always wins.
            if (streamConfig.getBitrate() <= 0) {
                streamConfig.setBitrate(3000 * 1000);
            }
            if (yunGameConfig.getBitrate() > 0) {
                streamConfig.setBitrate(yunGameConfig.getBitrate());
            }
            videoStreamCfg.bitrate = streamConfig.getBitrate();

            // Without an explicit maximum it is double the bitrate, so 3,000,000 gives 6,000,000.
            if (yunGameConfig.getMaxBitrate() > 0) {
                videoStreamCfg.maxBitrate = yunGameConfig.getMaxBitrate();
            } else {
                videoStreamCfg.maxBitrate = videoStreamCfg.bitrate * 2;
            }
            videoStreamCfg.fps = fps;
            // Without debug mode the interval follows the bitrate mode (1 gives 30, otherwise
            // 3000); a positive server value overrides it in either mode.
            if (!Settings.enabled) {
                if (streamConfig.getBitrateMode() == 1) {
                    videoIFrame = 30;
                } else {
                    videoIFrame = 3000;
                }
            }
            if (yunGameConfig.getVideoIFrame() > 0) {
                videoIFrame = yunGameConfig.getVideoIFrame();
            }
            videoStreamCfg.iframeInterval = videoIFrame;

            videoStreamCfg.idrInterval = yunGameConfig.getIdrInterval();
            sessionParams.initVideoStreamEncCfg = videoStreamCfg;
            Log.d(TAG, "create videoStreamCfg");
        }
        Log.d(TAG, "create session yunGameSessionParam " + streamConfig);
        Log.d(TAG, "create session yunGameConfig " + yunGameConfig);

        // Sensors are numbered from 1 in list order, and an absent or empty list becomes an empty
        // list rather than null.
        if (sensorModel.getSensors() == null || sensorModel.getSensors().isEmpty()) {
            sessionParams.sensors = Collections.emptyList();
        } else {
            sessionParams.sensors = new ArrayList<SessionParams.SensorInfo>();
            for (int i = 0; i < sensorModel.getSensors().size(); ++i) {
                SessionParams.SensorInfo info = SessionParams.SensorInfo.build(
                        sensorModel.getSensors().get(i), i + 1
                );
                sessionParams.sensors.add(info);
            }
        }

        // Audio mimes in order of preference: opus unless a debug preference turns it off, aac-eld
        // except on emulators, and always aac-lc, so the list is never empty.
        List<String> supportedAudioMimes = new ArrayList<String>();
        if (!Settings.enabled ||
                PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_audio_opus_mode", true)) {
            Log.d(TAG, "support TRANSPORT_AUDIO_MIME_OPUS");
            supportedAudioMimes.add("audio/opus");
        }
        if(!EmulatorDetector.isEmulator()) supportedAudioMimes.add("audio/aac-eld");
        supportedAudioMimes.add("audio/aac-lc");
        sessionParams.supportedAudioMimes = supportedAudioMimes;

        List<String> supportedVideoMimes = new ArrayList<String>();
        // HEVC is offered only when a decoder exists and the stored flag is still 1; the decoder
        // fatal-error handler stores 0, so later sessions offer AVC only. With remote rendering
        // initVideoStreamEncCfg is null and updateBitrate leaves it alone.
        int hardwareSupportH265 = PreferenceUtils.getInt(context, "hardware_support_h265", 1);
        if(checkHevcCodec(true) && hardwareSupportH265 == 1) {
            Log.d(TAG, "device support REMOTE_DISPLAY_TRANSPORT_MIME_RAW_H265");
            supportedVideoMimes.add("video/hevc");
            updateBitrate(streamConfig, sessionParams.initVideoStreamEncCfg, true);
        } else {
            updateBitrate(streamConfig, sessionParams.initVideoStreamEncCfg, false);
        }
        // AVC is always offered, after HEVC.
        supportedVideoMimes.add("video/avc");
        sessionParams.supportedVideoMimes = supportedVideoMimes;

        // The jitter-buffer delay must be set on the created session object, under the same
        // conditions that enabled the jitter buffer above; the delay comes from a preference with
        // a default of 30.
        session = ZMCAPlayerController.getInstance().createSession(sessionParams, this);
        PlayerBroadcasts.sendBitrateChange(context, streamConfig.getBitrate());
        if(abTestManager.isCurrentBehavior(AbTestUnit.BEHAVIOR_C1_DYNAMIC_STREAM)) {
            if (transportType != 0) {
                if(!remoteRender) {
                   if(videoStreamKcpEnableJitterBuffer) {
                       session.setVideoStreamKcpJitterBufferDelayMs(0,
                               preferences.getInt("pref_video_stream_kcp_jitter_buffer_max_delay_ms", 30));
                   }
                }
            }
        }
    }

    /**
     * Changes only the encoder config, not streamConfig, and only for local rendering with a
     * positive offset and the matching cloud model. HEVC drops the whole offset and AVC half of
     * it, with a floor of 1,000,000; for example 3,000,000 with offset 1,000,000 gives 2,000,000
     * for HEVC and 2,500,000 for AVC, and offset 2,500,000 for HEVC is raised to 1,000,000.
     */
    private void updateBitrate(StreamConfig streamConfig, SessionParams.VideoStreamEncCfg videoStreamCfg, boolean hevc) {
        Log.d(TAG, "updateBitrate : " +hevc);
        if(!remoteRender) {
            if(streamConfig.getBitrateOffset() > 0 && "sdm845".equals(streamConfig.getCloudModel())) {
                if(hevc) {
                    videoStreamCfg.bitrate -= streamConfig.getBitrateOffset();
                } else {
                    videoStreamCfg.bitrate -= streamConfig.getBitrateOffset() / 2;
                }
                if(videoStreamCfg.bitrate < 1000 * 1000) {
                    videoStreamCfg.bitrate = 1000000;
                    Log.d(TAG, "bitrate offset lowest is 1m");
                }
                Log.i(TAG, "updateBitrate real bitrate is : " + videoStreamCfg.bitrate);
            }
        }
    }

    /**
     * Scans decoders only, skipping encoders, and returns true at the first type that equals
     * video/hevc ignoring case; log only adds codec names up to that point.
     */
    private boolean checkHevcCodec(boolean log) {
        int numCodecInfos = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecInfos; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (info != null && !info.isEncoder()) {
                if(log) {
                    Log.d(TAG, "codecInfo name:" + info.getName());
                }
                String[] types = info.getSupportedTypes();
                if (types != null) {
                    for (int index = 0; index < types.length; index++) {
                        if (types[index] != null && types[index].equalsIgnoreCase("video/hevc")) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * The old decoder is stopped before replacement; opus plays at 48000 Hz and the other mimes at
     * 44100 Hz, both stereo 16-bit PCM, and the new decoder is started at once so queued frames
     * play.
     */
    private void setupAudioDecoder(String mime) {
        if (audioDecoder != null) {
            audioDecoder.stop();
            audioDecoder = null;
        }

        if (TextUtils.equals(mime, "audio/opus")) {
            audioDecoder = new OpusAudioPlayer(context, mime, 48000, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        } else {
            audioDecoder = new AudioDecoder(context, mime, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        }
        audioDecoder.start();
    }

    /**
     * Passes the current sequence, so the stale-sequence guard in destroyConnection always passes.
     */
    public void destroyConnectionCurrent(boolean showMessage,boolean destroySession) {
        destroyConnection(connectionSeq, showMessage,destroySession);
    }

    /**
     * 销毁链接
     */
    public void destroyConnection(int seq, boolean showMessage,boolean destroySession) {
        // Cleared before either guard runs, so even an ignored call makes sendActivityResult defer
        // until the next connect.
        connectedState = 0;
        // A teardown meant for an older connection is dropped; for example one issued for seq 3
        // after a reconnect raised it to 4 does nothing.
        if(seq != connectionSeq) {
            Log.w(TAG, "call destroyConnection with seq=" + seq + " not match with current mSeq=" + connectionSeq);
            return;
        }

        // A second call after teardown is a no-op, because connectionActive is already false.
        if (!connectionActive) {
            Log.i(TAG, "no active session, ignore destroyConnection");
            return;
        }

        Log.i(TAG, "start destroyConnection(showMessage=" + showMessage + " destroy session:"+destroySession+ ")");
        // Local resources go first: camera, remote decoders and encoders, recorder, sensors,
        // location and players. connectionActive is cleared before the raw decoder is destroyed so
        // that onVideoFrame drops later frames instead of pushing them.
        if (cameraProxy != null) {
            cameraProxy.destroy();
            cameraProxy = null;
        }
        decoderModel.releaseAll();
        encoderModel.releaseAll();
        audioRecordModel.stopRecording();
        sensorModel.stopListening();
        locationModel.stopLocationUpdates();
        videoModel.release();
        audioModel.release();

        if (audioDecoder != null) {
            Log.i(TAG, "destroy mAudioDecoder");
            audioDecoder.stop();
            audioDecoder = null;
        }
        connectionActive = false;
        Log.i(TAG, "close RawVideoDecoder");
        releaseRawDecoder(videoDecoder);
        videoDecoder = null;

        synchronized (sessionLock) {
            if (handlerThread != null) {
                handlerThread.quit();
            }
            handlerThread = null;
        }

        //关闭链接
        if (session != null && destroySession) {
            // With destroySession false the remote session stays open while local resources are
            // freed; the debug preference first asks for a 1-second docker timeout before the
            // destroy.
            if(preferences.getBoolean("pref_destroy_docker_immediately", false)) {
                //支持快速删除容器
                session.updateDockerStateTimeout(1);
            }
            Log.i(TAG, "destroy session");
            session.destroy();
            session = null;
        }
        Log.i(TAG, "end destroyConnection");
    }

    /**
     * Returns the device Android ID unless the game session has an account, in which case the
     * account uuid is used.
     */
    private String getUuid(){
        String uuid = YunGameUtils.getAndroidId(context);
        if(host.getGameSession()!=null&& host.getGameSession().getAccount()!=null) {
            YunGameAccount account = host.getGameSession().getAccount();
            uuid = account.getUuid();
        }
        return uuid;
    }

    /**
     * 当游戏session链接建立
     */
    @Override
    public Object onSessionConnected(int flags, String sessionName) {
        // The remote home package must equal the requested one; on mismatch the connection and
        // session are torn down, a dialog is shown, the mismatch is reported and nothing else
        // runs.
        SessionName sn = SessionName.fromJson(sessionName);
        String homePkg = sn.getHomePkg();
        if(!yunGameSessionParam.getPackageName().equals(homePkg)) {
            Log.i(TAG, "yun game package not match local : " + yunGameSessionParam.getPackageName() + " SessionName:" + sn);
            //destroy session
            destroyConnectionCurrent(false,true);
            CloudUtils.showDownloadDialog(context, "yun game package not match, local : " + yunGameSessionParam.getPackageName() + " SessionName:" + sn);
            statsReporter.reportYunMessage(12000, "yun game package not match, local : " + yunGameSessionParam.getPackageName() + " SessionName:" + sn);
            return null;
        }
        Log.i(TAG, "onSessionConnected sessionHomePkg : " + sn.getHomePkg() + " SessionName:" + yunGameSessionParam.getPackageName());
        // Time since createSession is recorded under timing key 6.
        statsReporter.recordTiming(6, SystemClock.elapsedRealtime() - connectStartTime);
        Log.d(TAG, "onSessionConnected: flags " + Integer.toHexString(flags) + ", msg=" + sessionName + " first:"+firstConnection+" life:"+host.getLifeStatus());
        // A null session means teardown finished before this callback arrived, so only an error
        // report is made.
        if(session != null) {
            connectedState=1;
            // The reboot flag is consumed here, and a non-positive delay gains 1000 ms: 0 becomes
            // 1000 and -200 becomes 800.
            if(host.getRebootFlag().get()) {
                host.getRebootFlag().set(false);
                int delay = host.getStreamConfig().getDelay();
                if(delay <= 0) {
                    host.getStreamConfig().setDelay(delay + 1000);
                }
            }

            // Only on the first connect: the connected bundle is sent, and the listener either
            // gets message 5 after the configured delay or onSuccess at once.
            if(firstConnection) {
                Bundle bundle = new Bundle();
                bundle.putString("wd_connected_status", "connected");
                host.sendCustomizeMessage(bundle);
            }
            if(host.getGameListener() != null && firstConnection)  {
                if (host.getStreamConfig().getDelay() > 0) {
                    handler.sendEmptyMessageDelayed(5, host.getStreamConfig().getDelay());
                } else {
                    host.getGameListener().onSuccess();
                }
                // Auto-test mode uses the debug release time and starts the repeating toast;
                // otherwise updateDockerTimeout applies the clamped release time.
                if (DebugUtils.isAutoTestMode(context)) {
                    int releaseTime = DebugUtils.getReleaseTime(context);
                    Log.d(TAG, "onSessionConnected updateDockerStateTimeout:" + releaseTime);
                    session.updateDockerStateTimeout(releaseTime);
                    handler.post(toastRunnable);
                } else {
                    updateDockerTimeout();
                }
                long spend = Math.abs(SystemClock.elapsedRealtime() - connectStartTime);
                Log.d(TAG, "session connected spend:" + spend / 1000 + " s");
            }
            // A finished reconnect moves 1 to 2, so a later network error reconnects again instead
            // of reporting failure.
            if(reconnectStatus == 1){
                reconnectStatus = 2;
            }

            // The first connect starts the play timer and the latency test; later connects only
            // resume the timer.
            if(firstConnection) {
                firstConnection = false;
                statsReporter.reportYunMessage(1000, "session connected");
                //统计时长 第一次链接成功
                PlayTimer.startTimerIfNotNull(host.getTimeLimiter());
                statsReporter.reportTime(context);
                statsReporter.startLatencyTest(context);
            } else {
                //统计时长 后续链接成功 恢复
                PlayTimer.resumeTimerIfNotNull(host.getTimeLimiter());
            }

            // Registers for app messages titled yun_customize_title from the home package.
            if (host.getStreamConfig().getPackageName() != null && session != null) {
                session.updateAppMessageListener(host.getStreamConfig().getPackageName(), "yun_customize_title");
            } else {
                Log.w(TAG, "updateAppMessageListener fail,mHomePackage is null");
            }

            //链接成功后延迟1000ms发送onActivityResult
            if(preferences.getBoolean("sendOnActivityResult", false)) {
                // sendActivityResult sets this flag when it could not send; removing message 7
                // before posting it again keeps only one delayed send pending.
                handler.removeMessages(7);
                handler.sendEmptyMessageDelayed(7, 1000);
            }

            // Stored messages are sent on a pool thread 100 ms apart; each one that parses as an
            // intent URI is rewritten as a broadcast to the home package with action package +
            // ".CustomizeMessage" and the same extras, otherwise the raw string is sent; the store
            // is cleared afterwards even for messages skipped because the session was gone.
            final Set<String> msgList= PreferenceUtils.getStringSet(context,"CustomizeMessageToYunGame");
            if(!msgList.isEmpty()){
                AsyncTask.enqueueOnPool(new Runnable() {
                    @Override
                    public void run() {
                        for(String msg : msgList){
                            if(getSession() != null) {
                                String realMsg = msg;
                                Log.d(TAG, "real send session broadcast : " + msg);

                                Intent intent = null;
                                try {
                                    intent = Intent.parseUri(msg, 0);
                                } catch (URISyntaxException e) {
                                    e.printStackTrace();
                                }
                                if (intent != null) {
                                    Bundle bundle = intent.getExtras();
                                    Intent intent2 = new Intent(yunGameSessionParam.getPackageName() + ".CustomizeMessage");
                                    intent2.setPackage(yunGameSessionParam.getPackageName());
                                    intent2.replaceExtras(bundle);
                                    realMsg = intent2.toUri(0);
                                }
                                getSession().sendBroadcast(realMsg);
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        PreferenceUtils.remove(context,"CustomizeMessageToYunGame");
                    }
                });
            }

            // Modules start here only when the host's life status is 2.
            if(host.getLifeStatus() == 2) startModules();

            host.applyStuckLevel(6);
        } else {
            statsReporter.reportYunMessage(7000, "session connected but session is null");
            Log.e(TAG, "session connected but session is null");
        }
        return null;
    }

    /**
     * 超时时间刷新
     */
    public void updateDockerTimeout() {
        // Unless game_restart is set, the release time is clamped to 1..270 and then 30 is added,
        // giving 31..300. Because the result is stored back, repeated calls grow it: 100 becomes
        // 130, then 160, and so on up to 300. Needs a non-null session.
        boolean restart = preferences.getBoolean("game_restart", false);
        if(Settings.enabled) {
            yunGameSessionParam.setReleaseTime(DebugUtils.getReleaseTime(context));
        }
        if (!restart) {
            if(yunGameSessionParam.getReleaseTime() > 270) {
                yunGameSessionParam.setReleaseTime(270);
            }
            if(yunGameSessionParam.getReleaseTime() <= 0) {
                yunGameSessionParam.setReleaseTime(1);
            }
            yunGameSessionParam.setReleaseTime(yunGameSessionParam.getReleaseTime() + 30);
            Log.d(TAG, "updateDockerStateTimeout:" + yunGameSessionParam.getReleaseTime());
            session.updateDockerStateTimeout(yunGameSessionParam.getReleaseTime());
        }
    }

    /**
     * 当帧更新
     */
    @Override
    public Object onSessionFrame(int w, int h, byte[] frame) {
        // Frame callbacks are only logged; video goes through onVideoFrame.
        Log.d(TAG, "sessionFrame: " + w + "x" + h + ", frame.length " + frame.length);
        return null;
    }

    /**
     * 当帧纹理
     */
    @Override
    public Object onSessionFrame(int w, int h, int tex) {
        Log.d(TAG, "sessionFrame: " + w + "x" + h + ", texture " + tex);
        return null;
    }

    /**
     * 延迟变化
     */
    @Override
    public Object onEchoDelay(int delayMillis) {
        // RTT is stored on the host before the listener is told.
        host.setRttMs(delayMillis);
        if (host.getGameListener() != null) {
            host.getGameListener().onEchoDelay(delayMillis);
        }
        return null;
    }

    /**
     * 远程传感器操作
     */
    @Override
    public Object onSensorOp(int opCode, int handle, int arg, int arg2) {
        sensorModel.handleSensorOp(opCode, handle, arg, arg2);
        return null;
    }

    /**
     * 地理位置更新
     */
    @Override
    public Object onLocationUpdateOp(boolean enabled, long minTimeMs) {
        Log.d(TAG, "onLocationUpdateOp " + enabled + " interval:" + minTimeMs);
        locationModel.setLocationRequested(enabled, minTimeMs);
        return null;
    }

    /**
     * 通知改变
     */
    @Override
    public Object onPackageNotificationOp(String pkg, int notificationId, int opCode, String[] values) {
        // notificationId is logged as a count, and a count of 0 is rejected.
        if (Settings.enabled)
            Log.i(TAG, "notification update pkg=" + pkg
                    + ", count=" + notificationId
                    + ", opCode=" + opCode
                    + ", notifications=" + Arrays.toString(values));
        if (notificationId == 0) {
            Log.e(TAG, "Invalid notification count: " + notificationId);
            return null;
        }

        ActivityLauncher.updateNotifications(context, startTimeMillis, notificationId, opCode, values);
        return null;
    }

    /**
     * 话筒是否开启
     */
    @Override
    public Object onAudioRecordOp(boolean start) {
        Log.d(TAG, "onAudioRecordOp:" + start);
        audioRecordModel.setRecordingEnabled(start);
        return null;
    }

    /**
     * 云游戏相机加载
     */
    @Override
    public Object onCameraOp(int opCode, int cameraId, String args) {
        Log.d(TAG, "onCameraOp:" + opCode + " cameraId:" + cameraId);
        // The permission request does not block; the operation is still passed to the proxy below.
        if(host.getActivity()!=null&&!PermissionUtils.hasPermission(host.getActivity(), Manifest.permission.CAMERA)) {
            ArrayList<String> permissions = new ArrayList<String>();
            permissions.add(Manifest.permission.CAMERA);
            PermissionUtils.requestPermissions(host.getActivity(), permissions);
        }
        // The proxy is gone once the connection has been destroyed.
        if (cameraProxy != null) {
            cameraProxy.handleRemoteMessage(opCode, cameraId, args);
        }
        return null;
    }

    /**
     * 文本框状态改变  输入文本改变
     */
    @Override
    public Object onImeShowOp(int show, int editorInfo, int replayFlag, int sentCharCount) {
        Log.d(TAG, "onImeShowOp: show " + show + ", type 0x" + Integer.toHexString(editorInfo)
                + ", flags 0x" + Integer.toHexString(replayFlag) + ", curTextLen " + sentCharCount);
        imeModel.showOrHideIme(show, editorInfo, replayFlag, sentCharCount);
        return null;
    }

    /**
     * 音频帧更新
     */
    @Override
    public Object onAudioFrame(byte[] frame, boolean first) {
        // Frames that arrive before onAudioOutputConfigChanged has built a decoder are dropped.
        if (audioDecoder == null) {
            return null;
        }
        audioDecoder.queueFrame(frame, first);
        return null;
    }

    /**
     * 声音设备
     */
    @Override
    public Object onAudioDeviceRoute(int devices) {
        Log.d(TAG, "onAudioDeviceRoute: devices " + Integer.toHexString(devices));
        return null;
    }

    /**
     * 应用消息汇报
     */
    @Override
    public Object onAppMessageReport(String appName, String msgTitle, String message) {
        // The message is always given to AppMessageUtils and the listener; only when it parses as
        // an intent URI whose extras hold taskUUID does the async-message callback also fire.
        Log.d(TAG, "onAppMessageReport: pkg=" + appName + ", msgTitle=" + msgTitle + ", msgContent=" + message);
        Intent intent = null;
        try {
            intent = Intent.parseUri(message, 0);
        } catch (URISyntaxException e) {
            Log.w(TAG, "onAppMessageReport msgContent is not bundle data");
            e.printStackTrace();
        }
        AppMessageUtils.handleAppMessage(context,message);
        if (intent != null) {
            // 异步消息的回调
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String uuid = bundle.getString("taskUUID", null);
                if (uuid != null && host.getGameListener() != null) {
                    host.getGameListener().onAsyncMessageChange(bundle, uuid);
                }
            }
        }
        if(host.getGameListener() != null) {
            host.getGameListener().onCustomizeMessageChange(message);
        }
        return null;
    }


    /**
     * 执行uri 操作
     */
    @Override
    public Object onStartActivityUri(String action, String uri, String mime, String extra) {
        ActivityLauncher.startActivityFromUri(context, action, uri, mime, extra);
        return null;
    }

    /**
     * 云端与本地剪切板
     */
    @Override
    public Object onSimpleClipDataOp(String text) {
        clipDataModel.copyToClipboard(text);
        return null;
    }

    /**
     * 文档操作相关
     */
    @Override
    public Object onRemoteSingleDocViewSessionStartOp(int sessionId, int flags, String name, long fileSize, String mime) {
        remoteDocModel.openDocSession(sessionId, flags, name, fileSize, mime);
        return null;
    }

    /**
     * 文档数据读写操作
     */
    @Override
    public Object onRemoteDocData(int sessionId, int flags, long timestamp, boolean endOfStream, byte[] data) {
        remoteDocModel.writeDocData(sessionId, flags, timestamp, endOfStream, data);
        return null;
    }

    /**
     * 文件上传会话结束
     */
    @Override
    public Object onUploadFileSessionEndOp(int sessionId, int flags, String msg) {
        Log.d(TAG, "onUploadFileSessionEndOp: sessionId " + sessionId + ", flags " + Integer.toHexString(flags) + ", msg " + msg);
        return null;
    }

    /**
     * 文件上传相关操作
     */
    @Override
    public Object onUploadFileAckOp(int sessionId, int handle, long offset, int flags, String msg) {
        Log.d(TAG, "onUploadFileAckOp: sessionId " + sessionId + ", handle " + handle + ", offset " + offset + ", flags " + Integer.toHexString(flags) + ", msg " + msg);
        return null;
    }

    /**
     * 生命周期通知
     */
    @Override
    public Object onNotifyActivityLifecycle(int msgType, String msg) {
        Log.d(TAG, "onNotifyActivityLifecycle: msgType " + msgType + ", msg " + msg);
        return null;
    }

    /**
     * 视频地址和声音地址
     */
    @Override
    public Object onVideoAudioUrl(String videoUrl, String audioUrl) {
        // Each URL starts its own player, and empty URLs are skipped.
        Log.d(TAG, "sessionConnected: videoSource=" + videoUrl + ", audioSource=" + audioUrl);
        if(!TextUtils.isEmpty(videoUrl)) {
            videoModel.startPlayback(videoUrl);
        }
        if(!TextUtils.isEmpty(audioUrl)) {
            audioModel.startPlayback(audioUrl);
        }
        return null;
    }

    @Override
    public Object onDisplayConfigChanged(int width, int height, String mime) {
        // displayMime is recorded for every mime. A raw avc/hevc stream needs local rendering and
        // no video player, otherwise it throws; the decoder is rebuilt on each config change on
        // the host surface with the current rotation.
        displayMime = mime;
        Log.d(TAG, "onDisplayConfigChanged:" + width + " height:" + height + " mine:" + mime);
        if (TextUtils.equals("video/avc", mime)
                || TextUtils.equals("video/hevc", mime)) {
            if(remoteRender || videoModel.getPlayer() != null) {
                throw new IllegalStateException("invalid video mine while mRemoteRender=" + remoteRender
                        + ", mPlayer=" + videoModel.getPlayer());
            }
            if(videoDecoder != null) {
                videoDecoder.destroy();
                videoDecoder = null;
            }
            videoDecoder = new VideoDecoder(host.getHost().getViewSurface(), fatalErrorCallback);
            videoDecoder.onConfigChanged(host.getScreenRotation(), width, height, mime);
        }

        return null;
    }

    @Override
    public Object onVideoFrame(byte[] bytes, boolean keyFrame, boolean configFrame) {
        // Frames after teardown are dropped, and the host counts a frame only when a decoder takes
        // it.
        if (!connectionActive) {
            return null;
        }

        if (videoDecoder == null) {
            Log.e(TAG, "receive raw video frame while no mRawVideoDecoder exist");
        } else {
            host.countFrame();
            videoDecoder.pushFrame(bytes, keyFrame, configFrame);
        }
        return null;
    }

    @Override
    public Object onAudioOutputConfigChanged(String mime) {
        // While a stream audio player exists, only aac-lc is accepted and no local decoder is
        // made; otherwise the decoder is rebuilt only when the mime differs.
        if(audioModel.getPlayer() != null) {
            if(!"audio/aac-lc".equals(mime)) {
                throw new IllegalStateException("audio over rtmp only supports audio/aac-lc");
            }
            return null;
        }

        if(audioDecoder == null || !audioDecoder.getMime().equals(mime)) {
            if(audioDecoder != null) {
                Log.i(TAG, "recreate audio decoder as mime changed from "
                        + audioDecoder.getMime() + " to " + mime);
            } else {
                Log.i(TAG, "create audio decoder with mime " + mime);
            }
            setupAudioDecoder(mime);
        }

        return null;
    }

    @Override
    public Object onNetworkError(final String error) {
        // Errors after teardown are ignored; the reaction is posted to the handler so that
        // reconnect state changes in one place.
        Log.d(TAG, "session network connection error:" + error + ", destroy session");

        if (!connectionActive) {
            return null;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG,"onNetworkError mSessionReconnectStatus:"+reconnectStatus);
                // The outcome depends on reconnectStatus: an error while a reconnect is pending
                // (1) ends in a failure dialog and report and sets 0. Otherwise an invalid token
                // reloads game info and sets 1, and any other error calls reconnectYunGame. For
                // example error, reconnect, then a second error before connecting leads to
                // failure.
                if(reconnectStatus == 1) {
                    reconnectStatus = 0;
                    CloudUtils.showDownloadDialog(context,error + ":" + yunGameSessionParam.getIp()
                            + ":" + yunGameSessionParam.getPort()+":" + getUuid());
                    if (host.getGameListener() != null) {
                        host.getGameListener().onError("session network connection error:" + error);
                    }

                    String msg = "session network connection error:" + error
                            + ":" + yunGameSessionParam.getIp()
                            + ":" + yunGameSessionParam.getPort()
                            + " uuid:" + getUuid()
                            + " random:"+ UUID.randomUUID().toString();

                    statsReporter.reportYunMessage(7000, msg);
                    statsReporter.reportHostPing( msg,yunGameSessionParam.getIp());
                } else {
                    if (error != null && error.contains("Invalid token")) {
                        host.loadGameInfoAsync();
                        reconnectStatus = 1;//强制刷新token
                        Log.e(TAG, "force refresh token for onNetworkError: " + error);
                    } else if (yunGameSessionParam != null) {
                        Log.e(TAG, "reconnect for onNetworkError: " + error);
                        reconnectYunGame(yunGameSessionParam);
                    }
                }
            }
        });

        return null;
    }

    @Override
    public Object onRemoteVideoDecoderOp(int subOp, int handle, int param, long val, byte[] buffer) {
        decoderModel.dispatchSubOp(subOp, handle, param, val, buffer);
        return null;
    }

    @Override
    public Object onRemoteVideoEncoderOp(int subOp, int handle, int videoTextureHandle, long timestampMs, long int64Reserved, byte[] buffer) {
        encoderModel.dispatchSubOp(subOp, handle, videoTextureHandle, timestampMs, int64Reserved, buffer);
        return null;
    }

    @Override
    public Object onRemoteCameraPreviewOp(int op, int cameraId, int textureId, long timestamp, byte[] params) {
        // Preview operations need a proxy; only Blit is handled, with params decoded as UTF-8, and
        // any other operation throws.
        if(cameraProxy == null) {
            Log.w(TAG, "no mCameraProxy exist, ignore remote camera preview operation");
            return null;
        }
        if(RemoteCameraPreviewSubOp.fromValue(op) == RemoteCameraPreviewSubOp.Blit) {
            cameraProxy.blitRemotePreviewToTexture(cameraId, params == null ? null : new String(params, StandardCharsets.UTF_8));
        } else {
            throw new IllegalArgumentException("invalid RemoteCameraPreviewSubOp " + op);
        }
        return null;
    }

    @Override
    public Object onRemoteStorageMediaFileOp(String filePath, int opCode, byte[] data, int dataOffset, long fileOffset) {
        // Always answers -1L without touching any file; createSession also passes no
        // remoteStorageDir.
        return -1L;
    }

    @Override
    public Object onStartActivityForResult(int requestSeq, int requestCode, String extras, String msg) {
        //缓存未收到回调之前来的值，收到后立即回调
        this.requestSeq=requestSeq;
        // The sequence is also stored in preferences, which sendActivityResult reads first.
        preferences.edit().putInt("sendOnActivityRequestSeq", this.requestSeq).apply();
        if (Settings.enabled) {
            Log.d(TAG, "onStartActivityForResult: requestSeq=" + requestSeq+" requestCode:"+requestCode + ", intentStr=" + extras
                    +", startActivityForResult:"+startActivityForResultFlag.get());
        } else {
            Log.d(TAG, "onStartActivityForResult: requestSeq=" + requestSeq+" requestCode:"+requestCode
                    +", startActivityForResult:"+startActivityForResultFlag.get());
        }
        Intent intent=null;
        try {
            intent = Intent.parseUri(extras, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An identical extras string while a request is still unanswered is ignored. Otherwise the
        // request is accepted only with a listener and a parsable intent; its extras "type" is
        // stored for the +100 report in sendActivityResult.
        if (lastIntentUri != null && lastIntentUri.equals(extras)) {
            Log.w(TAG, "same intent");
            if (startActivityForResultFlag.get()) {
                Log.w(TAG, "same intent and startActivityForResult is true ,so ignore");
                return null;
            }
            lastIntentUri=extras;
            if (host.getGameListener() == null || intent == null) {
                return null;
            }
            startActivityForResultFlag.set(true);
            Bundle bundle = intent.getExtras();
            int type=0;
            if(bundle != null) {
                type = bundle.getInt("type", 0);
                preferences.edit().putInt("StartActivityForResultType",type).apply();
                ApiRequests.reportBehaviour(context, type, extras);
            }
        } else {
            lastIntentUri=extras;
            if (host.getGameListener() == null || intent == null) {
                return null;
            }
            startActivityForResultFlag.set(true);
            Bundle bundle = intent.getExtras();
            int type=0;
            if(bundle != null) {
                type = bundle.getInt("type", 0);
                preferences.edit().putInt("StartActivityForResultType",type).apply();
                ApiRequests.reportBehaviour(context, type, extras);
            }
        }
        // intent is non-null here, since both branches return early when it is null.
        AppMessageUtils.handleAppMessage(context, intent);

        host.getGameListener().onYunGameMessageChange(intent);
        return null;
    }

    @Override
    public Object onRxPktStatsUpdate(int totalPkts, int lostPkts, int maxLostCount, int rtt) {
        host.reportStats(totalPkts, lostPkts, maxLostCount, rtt);
        return null;
    }

    ////////////////////////////////////////////////////////////////////////
    /////////////////////////分割线////////////////////////////////////////


    private final VideoDecoder.ErrorListener fatalErrorCallback = new VideoDecoder.ErrorListener() {
        // Only the first fatal decoder error acts, and nothing in this class resets the flag; it
        // stores hardware_support_h265 as 0 so the reconnect offers AVC only.
        @Override
        public void onError(Exception e) {
            Log.e(TAG, "VideoDecoder.FatalErrorHandler.onError(), mHasSession=" + connectionActive, e);
            if(!fatalErrorHandled) {
                fatalErrorHandled = true;

                statsReporter.reportYunMessage(11000, "device info brand:" + Build.BRAND + " model:" + Build.MODEL);
                // The reconnect runs on the main thread, where the session's callbacks run.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        PreferenceUtils.putValue(context, "hardware_support_h265", 0);
                        reconnectYunGame(yunGameSessionParam);
                    }
                });
            }
        }
    };
    /**
     * volatile so that a write from one thread is seen when the listener runs on another.
     */
    volatile boolean fatalErrorHandled = false;

    /**
     * 取消模块
     */
    public void stopModules() {
        // Pairs with startModules; the document sessions are closed here, not only paused.
        locationModel.stopMockUpdates();
        imeModel.stopListening();
        remoteDocModel.closeAllDocSessions();
    }

    /**
     * 开始模块
     */
    public void startModules() {
        // Called from onSessionConnected when the host's life status is 2, and also callable by
        // the host.
        imeModel.startListening();
        locationModel.startMockUpdates();
    }


    /**
     * 释放模块
     */
    public void releaseModules() {
        // Final release of the IME, clipboard and document helpers, separate from
        // destroyConnection.
        imeModel.release();
        clipDataModel.stopListening();
        remoteDocModel.onDocViewActivityFinished();
    }

    /**
     * 重新 启动云游戏
     */
    public void restartYunGame(StreamConfig syncParam) {
        // Same order as reconnectYunGame (destroy, mark active, raise seq, start session, then
        // build camera proxy) but with boot value 1 and reconnectStatus left unchanged.
        Log.d(TAG, "restartYunGame");
        if (connectionActive) {
            Log.i(TAG, "connection has been init before, so destroy it!");
            destroyConnection(connectionSeq, false,true);
        }
        connectionActive = true;
        connectionSeq++;
        startTimeMillis = System.currentTimeMillis();


        syncParam.setBoot(1);
        startSession(syncParam);

        cameraProxy = new CameraProxy(context, session, remoteRender);
        cameraProxy.setMessageListener(cameraCallback);
    }

    /**
     * 重连云游戏
     */
    public void reconnectYunGame(StreamConfig syncParam) {
        // Setting reconnectStatus to 1 makes a network error before the next connect report
        // failure instead of looping.
        Log.d(TAG, "reconnectedYunGame");
        if (connectionActive) {
            Log.i(TAG, "connection has been init before, destroy it");
            destroyConnection(connectionSeq, false,true);
        }
        reconnectStatus = 1;
        connectionActive = true;
        connectionSeq++;
        startTimeMillis = System.currentTimeMillis();


        syncParam.setBoot(0);
        startSession(syncParam);

        cameraProxy = new CameraProxy(context, session, remoteRender);
        cameraProxy.setMessageListener(cameraCallback);
    }

    /**
     * 初始化连接
     */
    public void initConnection(StreamConfig syncParam, int width, int height) {
        // Unlike the other two paths this does not call destroyConnection first, though
        // startSession still destroys any old session; width and height are only logged.
        Log.d(TAG, "initConnection mWidth:" + width + " mHeight:" + height);

        connectionActive = true;
        connectionSeq++;
        startTimeMillis = System.currentTimeMillis();

        syncParam.setBoot(0);
        startSession(syncParam);

        cameraProxy = new CameraProxy(context, session, remoteRender);
        cameraProxy.setMessageListener(cameraCallback);
    }

    /***
     * 是否启动，在连接 重连 或者重启的时候 这个值是true
     */
    public boolean isConnectionActive() {
        return connectionActive;
    }

    /***
     * 发送 onActivityResult
     */
    public void sendActivityResult(Intent data) {
        // The stored sequence wins over the field; a null result becomes an ACTION_MAIN intent.
        final int seq=preferences.getInt("sendOnActivityRequestSeq", requestSeq);
        if(data==null){
            data=new Intent(Intent.ACTION_MAIN);
        }
        final String intentUri=data.toUri(0);
        // When connected, the flag and pending preference are cleared, result code 1000 is sent
        // and the type + 100 is reported; otherwise the URI is stored for onSessionConnected to
        // replay.
        if (session != null && connectedState==1) {
            startActivityForResultFlag.set(false);
            preferences.edit().putBoolean("sendOnActivityResult", false).apply();
            // The session call is kept off the main thread: it is made directly from other threads
            // and put on the pool from the main thread.
            if(!isMainThread()) {
                Log.d(TAG, "real start sendOnActivityResult, ActivityForResult :"+startActivityForResultFlag.get());
                session.sendOnActivityResult(seq, 1000, intentUri, null);
                Log.d(TAG, "finish  sendActivityResult");
            } else {
                AsyncTask.enqueueOnPool(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "real start sendOnActivityResult, ActivityForResult :"+startActivityForResultFlag.get());
                        session.sendOnActivityResult(seq,1000,intentUri,null);
                        Log.d(TAG, "finish sendActivityResult");
                    }
                });
            }
            int type = preferences.getInt("StartActivityForResultType", 0);
            ApiRequests.reportBehaviour(context, type + 100, intentUri);
        } else {
            preferences.edit().putBoolean("sendOnActivityResult", true).apply();
            preferences.edit().putString("sendOnActivityData", intentUri).apply();
        }
    }

    public boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public void updateStreamConfig(YunStreamConfig yunStreamConfig) {
        Log.d(TAG, "updateYunStreamConfig:" + yunStreamConfig);
        SessionParams.VideoStreamEncCfg videoStreamEncCfg = new SessionParams.VideoStreamEncCfg();
        // Modes other than 1 or 2 keep the current session mode.
        int bitrateMode = yunStreamConfig.getBitrateMode();
        if (bitrateMode == 1 || bitrateMode == 2) {
            videoStreamEncCfg.bitrateMode = bitrateMode;
        } else {
            videoStreamEncCfg.bitrateMode = yunGameSessionParam.getBitrateMode();
        }
        // Stored bitrate has a floor of 1,000,000, so a request of 500,000 becomes 1,000,000
        // before any offset.
        yunGameSessionParam.setBitrate(Math.max(yunStreamConfig.getBitrate(), 1000 * 1000));

        videoStreamEncCfg.bitrate = yunGameSessionParam.getBitrate();

        // No offset is applied when displayMime is neither raw mime.
        if(TextUtils.equals("video/avc", displayMime)) {
            updateBitrate(yunGameSessionParam, videoStreamEncCfg, false);
        }
        if(TextUtils.equals("video/hevc", displayMime)) {
            updateBitrate(yunGameSessionParam, videoStreamEncCfg, true);
        }

        // Maximum is double the bitrate after the offset, unlike createSession, which allows an
        // explicit maximum.
        videoStreamEncCfg.maxBitrate = videoStreamEncCfg.bitrate * 2;

        // Range is 21..60 here, so 20 becomes 30 while createSession keeps 20.
        if (yunStreamConfig.getFps() > 20 && yunStreamConfig.getFps() <= 60) {
            videoStreamEncCfg.fps = yunStreamConfig.getFps();
        } else {
            videoStreamEncCfg.fps = 30;
        }
        // Intervals of 10 or less fall back to 30 for mode 1 and 3000 otherwise.
        if (yunStreamConfig.getIframeInterval() > 10) {
            videoStreamEncCfg.iframeInterval = yunStreamConfig.getIframeInterval();
        } else {
            if (videoStreamEncCfg.bitrateMode == 1) {
                videoStreamEncCfg.iframeInterval = 30;
            } else {
                videoStreamEncCfg.iframeInterval = 3000;
            }
        }
        videoStreamEncCfg.idrInterval = 0;
        if (session != null) {
            session.updateVideoStreamEncCfg(videoStreamEncCfg);
        } else {
            Log.w(TAG, "updateYunStreamConfig fail,mSession is null");
        }
        // Broadcasts the stored bitrate, which is the value before any offset.
        PlayerBroadcasts.sendBitrateChange(context, yunGameSessionParam.getBitrate());
    }

    public VideoDecoder getRawVideoDecoder() {
        return videoDecoder;
    }

    public void releaseRawVideo() {
        // Frees the video player and raw decoder while the connection stays active.
        videoModel.release();
        releaseRawDecoder(videoDecoder);
        videoDecoder = null;
    }

    private void releaseRawDecoder(VideoDecoder decoder) {
        // Null is accepted so callers need no check.
        if(decoder == null) {
            return;
        }
        decoder.destroy();
    }

    public VideoPlayer getVideoModel() {
        return videoModel;
    }

    public String getDisplayMime() {
        return displayMime;
    }

    public DocViewManager getRemoteDocModel() {
        return remoteDocModel;
    }

    public ZMCAPlayerController.Session getSession(){
        return session;
    }

    public void setSession(Session session){
        // Replaces the reference without destroying the previous session.
        this.session=session;
    }

    public boolean isHevcSupported() {
        // Checks only decoder presence and ignores the stored hardware_support_h265 flag.
        return checkHevcCodec(false);
    }

}
