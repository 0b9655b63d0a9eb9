/*
 * Drives one remote app-streaming session. It builds session parameters from a Bundle, shared
 * preferences, the device sensors and the cameras, opens the session through ZMCAPlayerController,
 * and then serves as that session's callback. Input flows out through sendMotionEvent,
 * sendKeyEvent and the sensor, location, microphone and camera listeners; each forwards to the
 * current session and drops data while session is null. Media flows in through the callbacks,
 * which route it to IjkMediaPlayer instances, to local audio and video decoders, or to per-handle
 * remote decoders and encoders kept in maps that each guard their own lock. The constructor
 * connects and calls start at once, and destroyConnection releases everything tied to one
 * connectionSeq, so a call carrying an older sequence does nothing.
 */
package com.galtenor.yungame.test;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import com.galtenor.cloudapp.player.ZMCAPlayerController;
import com.galtenor.yungame.R;
import com.galtenor.yungame.client.AudioDecoder;
import com.galtenor.yungame.client.AudioEncoder;
import com.galtenor.yungame.client.CameraProxy;
import com.galtenor.yungame.client.MediaDecoder;
import com.galtenor.yungame.client.OpusAudioPlayer;
import com.galtenor.yungame.client.RemoteDecoderBase;
import com.galtenor.yungame.client.RemoteVideoDecoder;
import com.galtenor.yungame.client.RemoteVideoEncoder;
import com.galtenor.yungame.client.SimpleLocationMock;
import com.galtenor.yungame.client.SurfaceVideoDecoder;
import com.galtenor.yungame.client.VideoDecoder;
import com.galtenor.yungame.token.DeviceTokenProvider;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class RemoteSessionController implements ZMCAPlayerController.Session.Callback {
    private static final String TAG = RemoteSessionController.class.getSimpleName();

    private String tag;
    private Context context;
    private String serverAddr;
    private int serverPort;
    private String homePackage;
    private String token;
    /**
     * Caller-supplied number for this controller, used in the log tag, in the GL cache directory
     * name and in onSessionClosed.
     */
    private int sessionSeq;
    /**
     * Set by the first onNetworkError and never cleared, so network errors end the session through
     * the listener at most once per controller.
     */
    private boolean networkErrorReported = false;
    private Surface surface;
    private Bundle args;
    /**
     * Display size in pixels. Motion coordinates are divided by these values, and they also become
     * the video stream encoder's resolution.
     */
    private int displayWidth, displayHeight, displayDpi;
    private SharedPreferences prefs;
    private IjkMediaPlayer videoPlayer = null, audioPlayer = null;
    private VideoDecoder rawVideoDecoder = null;
    private MediaDecoder audioDecoder = null;
    /**
     * When true, audio frames go to audioDecoder, and an audio URL from the session starts
     * audioPlayer.
     */
    private boolean audioOutputEnabled = false;
    /**
     * When true, raw AVC/HEVC frames are decoded locally by rawVideoDecoder instead of coming
     * through a URL player.
     */
    private boolean videoOutputEnabled = false;
    /**
     * In shared preview mode the camera proxy is a shared instance and camera messages carry the
     * session; otherwise each connection owns its own proxy.
     */
    private boolean sharedCameraPreview = false;
    private SensorManager sensorManager;
    private LocationManager locationManager;
    private List<Sensor> sensorList;
    /**
     * Read from "pref_mock_location". When true, the locations sent to the session come from a
     * SimpleLocationMock seeded by one real fix instead of from live fixes.
     */
    private boolean mockLocation;
    private SimpleLocationMock mockLocationProvider = null;
    private AudioEncoder audioRecorder;
    private CameraProxy cameraProxy;
    /**
     * Read from "pref_remote_render". When true, the session draws into the surface itself, no
     * video encoder config is sent and setVideoStreamEnabled is rejected.
     */
    private boolean remoteRender = false;
    private boolean connected = false;
    /**
     * Incremented for each new connection; destroyConnection compares its argument against it.
     */
    private int connectionSeq = 0;
    private ZMCAPlayerController.Session session = null;
    /**
     * Time of the latest connect; notifications that arrive within 5000 ms of it are posted
     * without sound.
     */
    private long connectTime = 0;
    private long lastStatsTime = 0;
    /**
     * Last round-trip value reported by onEchoDelay, printed by reportStats.
     */
    private int echoDelay = 0;
    private long lastRxBytes = 0L;
    private boolean stopped = false;
    /**
     * Keyed by the handle chosen by the remote side; all access happens under a lock on the map
     * itself.
     */
    private Map<Integer, RemoteDecoderBase> remoteVideoDecoders = new HashMap<>();
    /**
     * Frames that arrived for a handle before its decoder existed, in arrival order. They are
     * flushed ahead of the next frame for that handle once the decoder exists, and they are
     * dropped on disconnect.
     */
    private Map<Integer, List<QueuedFrame>> pendingVideoFrames = new HashMap<>();
    private Map<Integer, RemoteVideoEncoder> remoteVideoEncoders = new HashMap<>();
    private SessionListener listener;
    /**
     * Start bitrate in bits per second for the video stream; it can be overridden by
     * "video_stream_start_bitrate" in args or in a display config.
     */
    private int videoBitrate = 2_000_000;
    private boolean videoStreamEnabled = true;
    private boolean audioStreamEnabled = true;
    /**
     * Keyed from 1 like the sensor handles sent in createSession, so key 1 is sensorList.get(0).
     */
    private HashMap<Integer, SensorConfig> sensorConfigs = new HashMap<>();
    /**
     * Created with no Looper argument, so it binds to the looper of the thread that builds the
     * controller; all runnables and the network-error notification run there.
     */
    private final Handler handler = new Handler();
    private final Runnable statsRunnable = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself every 500 ms until stop removes it.
            reportStats();
            handler.postDelayed(this, 500);
        }
    };
    private final Runnable mockLocationRunnable = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "mMockLocationR run");
            // The loop ends on its own when mock mode is off or no provider has been seeded;
            // onLocationUpdateOp and the location listener restart it after seeding.
            if (mockLocation && mockLocationProvider != null) {
                Location location = mockLocationProvider.nextLocation();
                sendLocation(location);
                handler.postDelayed(this, 1000);
            }
        }
    };
    private final Runnable qosRunnable = new Runnable() {
        @Override
        public void run() {
            // Reports the player's current video frame sequence once a second. The report is
            // skipped while no player exists, but the task keeps rescheduling.
            if (session != null && videoPlayer != null) {
                session.sendQosEvent(videoPlayer.getCurrentVideoFrameSeq(), 0, 0);
            }
            handler.postDelayed(this, 1000);
        }
    };
    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            Log.i(TAG, "onSensorChanged:" + event.toString() + ", sensor:" + event.sensor.toString());
            sendSensorEvent(event);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            Log.i(TAG, "onAccuracyChanged to " + accuracy + " on sensor:" + sensor.toString());
        }
    };
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.i(TAG, "onLocationChanged:" + location.toString());
            // In mock mode the first real fix only seeds the mock provider and restarts the mock
            // loop; later real fixes are ignored while a provider exists.
            if (mockLocation) {
                if (mockLocationProvider == null) {
                    mockLocationProvider = new SimpleLocationMock(location);
                    handler.removeCallbacks(mockLocationRunnable);
                    handler.post(mockLocationRunnable);
                }
            } else {
                sendLocation(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };
    private final AudioEncoder.EncodedFrameListener audioRecordCallback = new AudioEncoder.EncodedFrameListener() {
        @Override
        public void onEncodedFrame(byte[] data, int flags) {
            // The encoder can still deliver frames after onAudioRecordOp has cleared
            // audioRecorder; those frames are dropped here.
            if (audioRecorder == null) {
                Log.w(TAG, "audio recording disabled, ignore");
                return;
            }
            if (session != null) {
                // The codec-config flag tells the session whether the buffer holds codec setup
                // data rather than audio.
                session.sendAudioRecordFrame((flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0, data);
            }
        }
    };
    /**
     * Forwards the proxy's picture, preview and event messages to the session unchanged. Each
     * method returns true whether or not a session exists to receive the data.
     */
    private final CameraProxy.MessageListener cameraCallback = new CameraProxy.MessageListener() {
        @Override
        public boolean onPicture(int handle, byte[] data) {
            if (session != null) {
                session.sendCameraJpegFrame(handle, data);
            }
            return true;
        }

        @Override
        public boolean onVideoFrame(int handle, boolean isDisplayBuffer, boolean isExtraData, byte[] data) {
            if (session != null) {
                session.sendCameraPreviewFrame(handle, isDisplayBuffer, isExtraData, data);
            }
            return true;
        }

        @Override
        public boolean onCameraEvent(int handle, int event, int param1, int reserved) {
            if (session != null) {
                session.sendCameraCallbackMsg(handle, event, param1, reserved);
            }
            return true;
        }
    };

    /**
     * Reads connection settings from args, picks a token, enumerates sensors, connects and sends
     * the wake key. A null surface starts with the video stream disabled.
     */
    public RemoteSessionController(int seq, Context context, int width, int height, Surface surface,
                                   Bundle args, SessionListener listener) {
        sessionSeq = seq;
        this.context = context;
        displayWidth = width;
        displayHeight = height;
        this.surface = surface;
        if (surface == null) {
            videoStreamEnabled = false;
        }
        this.args = args;
        this.listener = listener;
        // The density of the context's display is sent as the remote display dpi.
        displayDpi = this.context.getResources().getDisplayMetrics().densityDpi;
        if (this.args != null) {
            serverAddr = this.args.getString("server_addr");
            // The port defaults to 12345 when args has no "server_port".
            serverPort = this.args.getInt("server_port", 12345);
            homePackage = this.args.getString("home_package");
            token = this.args.getString("session_token");
            audioOutputEnabled = this.args.getBoolean("enable_audio_output", false);
            videoOutputEnabled = this.args.getBoolean("enable_video_output", false);
            sharedCameraPreview = this.args.getBoolean("enable_shared_camera_preview", false);
            this.args.getBoolean("enable_monkey_test", true);
            // Remote audio encoding starts off when "disable_audio_encode_on_start" is true.
            audioStreamEnabled = !this.args.getBoolean("disable_audio_encode_on_start", false);
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        // Falls back to the device token when args gives none or an empty one.
        if (TextUtils.isEmpty(token)) {
            token = DeviceTokenProvider.getToken(this.context);
        }
        // The native player libraries must be loaded before startVideoPlayer or startAudioPlayer
        // creates any IjkMediaPlayer.
        IjkMediaPlayer.loadLibrariesOnce(null);
        sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
        // The sensor list must be filled before initConnection, because createSession advertises
        // it and the handles must match the sensorConfigs keys built here.
        sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL);
        if (sensorList != null) {
            for (int i = 0; i < sensorList.size(); ++i) {
                // Handles start at 1, and sampling period and latency start at 0 until a batch op
                // arrives.
                sensorConfigs.put(i + 1, new SensorConfig(sensorList.get(i), false, 0, 0));
            }
        }
        locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        mockLocation = prefs.getBoolean("pref_mock_location", false);
        Log.i(TAG, "mMockLocation=" + mockLocation);
        remoteRender = prefs.getBoolean("pref_remote_render", false);
        // The start bitrate matters only without remote render, since only then is an encoder
        // config sent.
        if (!remoteRender && this.args != null) {
            videoBitrate = this.args.getInt("video_stream_start_bitrate", videoBitrate);
        }
        if (!remoteRender && videoPlayer != null) {
            videoPlayer.setSurface(surface);
        }
        // On this first call connected is false, so initConnection always creates a new session.
        initConnection(width, height);
        if (remoteRender && session != null) {
            // In remote render mode the session draws directly into the caller's surface.
            session.updateDisplay(surface, 0, 0);
        }
        // start sends the wake key and begins the periodic tasks; the session exists by now, so
        // the keys are delivered.
        start();
    }

    /**
     * Builds the tag once on first use; sessionSeq never changes after the constructor sets it.
     */
    private String getTag() {
        if (tag == null) tag = TAG + sessionSeq;
        return tag;
    }

    /**
     * Logs round-trip time and, in remote render mode, the receive bitrate since the previous
     * call. The first call only records the baseline and logs an empty string. Example: 128000 new
     * bytes over 500 ms gives 128000*8/0.5/1024 = 2000 kbps.
     */
    private void reportStats() {
        String stats = "";
        long bytesNow = 0;
        long timeNow = System.currentTimeMillis();
        if (session != null && remoteRender) {
            bytesNow = session.getGlRenderTotalRxBytes();
        }
        if (lastStatsTime != 0) {
            stats = "Rtt:" + echoDelay + "ms";
            if (remoteRender) {
                float bytesRecv = bytesNow - lastRxBytes;
                int kbps = (int) (bytesRecv * 8 / ((float) (timeNow - lastStatsTime) / 1000) / 1024);
                stats += "  Bitrate:" + kbps + "kbps";
            }
        }
        lastStatsTime = timeNow;
        Log.i(getTag(), stats);
        lastRxBytes = bytesNow;
    }

    /**
     * Reads "width" and "height" from a control message of semicolon-separated key=value pairs
     * into size, leaving a field untouched when its key is absent. Example:
     * "width=1280;height=720;mime=video/avc" sets size to 1280x720. A non-numeric or negative
     * value becomes 0, which both callers reject.
     */
    private void parseSize(String controlMsg, Point size) {
        if (TextUtils.isEmpty(controlMsg)) return;
        String[] kvs = controlMsg.split(";");
        if (kvs == null) return;
        for (String kv : kvs) {
            String[] r = kv.split("=");
            // A pair with no "=" or with more than one splits into some count other than two and
            // is skipped.
            if (r != null && r.length == 2) {
                if ("width".equals(r[0])) {
                    int s = 0;
                    try {
                        s = Integer.parseInt(r[1]);
                    } catch (NumberFormatException e) {

                    }
                    if (s < 0) s = 0;
                    size.x = s;
                } else if ("height".equals(r[0])) {
                    int s = 0;
                    try {
                        s = Integer.parseInt(r[1]);
                    } catch (NumberFormatException e) {

                    }
                    if (s < 0) s = 0;
                    size.y = s;
                }
            }
        }
    }

    /**
     * Returns the value of the first "mime" pair, or "" when the message is empty or has none;
     * callers treat "" as invalid.
     */
    private String parseMime(String controlMsg) {
        if (TextUtils.isEmpty(controlMsg)) return "";
        String[] kvs = controlMsg.split(";");
        if (kvs == null) return "";
        for (String kv : kvs) {
            String[] r = kv.split("=");
            if (r != null && r.length == 2) {
                if ("mime".equals(r[0])) {
                    return r[1];
                }
            }
        }
        return "";
    }

    /**
     * True only when the first "isSyncMode" pair holds a nonzero integer. "isSyncMode=1" gives
     * true, while "isSyncMode=yes" fails to parse and gives false. Later pairs with the same key
     * are never read.
     */
    private boolean isSyncMode(String controlMsg) {
        if (TextUtils.isEmpty(controlMsg)) return false;
        String[] kvs = controlMsg.split(";");
        if (kvs == null) return false;
        int s = 0;
        for (String kv : kvs) {
            String[] r = kv.split("=");
            if (r != null && r.length == 2) {
                if ("isSyncMode".equals(r[0])) {
                    try {
                        s = Integer.parseInt(r[1]);
                    } catch (NumberFormatException e) {

                    }
                    break;
                }
            }
        }
        return s != 0;
    }

    /**
     * Assembles SessionParams from prefs, the current display, the sensors and the cameras. It
     * then opens the session with this object as callback and at once tells it whether the video
     * stream should be encoded. It must run after sensorList and remoteRender are set.
     */
    private void createSession() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean disableDcc = prefs.getBoolean("pref_force_disable_data_cache", false);
        boolean ime = prefs.getBoolean("pref_remote_ime", true);
        prefs.getBoolean("pref_remote_net_proxy", true);
        boolean altRpc = false;
        boolean transportTypeUdp = prefs.getBoolean("pref_transport_type_udp", true);
        boolean videoCbrMode = prefs.getBoolean("pref_video_cbr_mode", false);
        List<String> supportedAudioMimes = new ArrayList<>();
        supportedAudioMimes.add("audio/aac-eld");
        supportedAudioMimes.add("audio/aac-lc");

        String optionalExtensions = "";
        // Each extension name ends with a space so the names join into one list.
        if (disableDcc) optionalExtensions += "ANDROID_EMU_rgr_force_disable_data_cache ";
        // A null surface puts the remote side into test mode.
        if (surface == null) optionalExtensions += "ANDROID_EMU_rgr_enable_remote_test_mode ";
        ZMCAPlayerController.SessionParams params = new ZMCAPlayerController.SessionParams();
        params.serverAddr = serverAddr;
        params.serverPort = serverPort;
        params.token = this.token;
        params.displayWidth = displayWidth;
        params.displayHeight = displayHeight;
        params.displayDpi = displayDpi;
        params.homePackage = homePackage;
        params.optionalGlExtensions = optionalExtensions;
        // Each sessionSeq gets its own private cache directory, so two controllers never share
        // cache files.
        params.glDataCacheDir = context.getDir("GLCache" + sessionSeq, Context.MODE_PRIVATE).getAbsolutePath();
        params.glDcoThreshold = 256 * 1024;
        params.remoteStorageDir = null;
        // The two DNS servers are joined into one string separated by ";".
        params.remoteDnsServers = TextUtils.join(";", new String[] { "114.114.114.114", "8.8.8.8"});
        // transportType is 1 when the UDP pref is set and 0 otherwise; with UDP, the KCP NACK mode
        // for the video stream is also turned on.
        params.transportType = transportTypeUdp ? 1 : 0;
        params.setRemoteRender(remoteRender);
        params.setRemoteIme(ime);
        params.setRemoteNetProxy(altRpc);
        if (transportTypeUdp) {
            params.setEnableVideoStreamKcpNackMode(true);
        }
        // Only the locally played stream needs an encoder config; with remote render none is sent.
        if (!remoteRender) {
            ZMCAPlayerController.SessionParams.VideoStreamEncCfg videoStreamEncCfg = new ZMCAPlayerController.SessionParams.VideoStreamEncCfg();
            // 2 = constant bitrate, 1 = variable bitrate
            videoStreamEncCfg.bitrateMode = videoCbrMode ? 2 : 1;
            videoStreamEncCfg.bitrate = videoBitrate;
            // The ceiling is twice the start rate; for example, 2,000,000 bps gives a maxBitrate
            // of 4,000,000.
            videoStreamEncCfg.maxBitrate = videoBitrate * 2;
            videoStreamEncCfg.iframeInterval = 3000;
            videoStreamEncCfg.idrInterval = 0;
            // Frame rate comes from "pref_video_fps", defaulting to 30.
            videoStreamEncCfg.fps = prefs.getInt("pref_video_fps", 30);
            videoStreamEncCfg.videoWidth = displayWidth;
            videoStreamEncCfg.videoHeight = displayHeight;
            params.initVideoStreamEncCfg = videoStreamEncCfg;
        }
        // Sensor handles here are i + 1, matching the sensorConfigs keys and indexOfSensor.
        if (sensorList != null && !sensorList.isEmpty()) {
            params.sensors = new ArrayList<>();
            for (int i = 0; i < sensorList.size(); ++i) {
                ZMCAPlayerController.SessionParams.SensorInfo sensorInfo =
                        ZMCAPlayerController.SessionParams.SensorInfo.build(sensorList.get(i), i + 1);
                params.sensors.add(sensorInfo);
            }
        } else {
            // An empty list, not null, is sent when the device reports no sensors.
            params.sensors = Collections.emptyList();
        }
        List<Integer> sharedPreviewCameras = new ArrayList<>();
        int numCameras = CameraProxy.getCameraCount();
        if (numCameras > 0) {
            params.cameras = new ArrayList<>();
            for (int i = 0; i < numCameras; ++i) {
                Camera.CameraInfo cameraInfo = CameraProxy.getCameraInfo(i);
                Camera.Parameters cameraParameters = CameraProxy.getCameraParameters(i);
                // The shared proxy's preview map is reset once for every camera, before any
                // mode-specific setup.
                CameraProxy.getInstance(context).setSharedPreviewCameraIdMap(null);
                if (sharedCameraPreview) {
                    // In shared preview mode every camera that is not front-facing is collected.
                    if (cameraInfo.facing != Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        sharedPreviewCameras.add(i);
                    }
                }
                ZMCAPlayerController.SessionParams.CameraInfo cameraInfoParam =
                        ZMCAPlayerController.SessionParams.CameraInfo.build(i,
                        cameraInfo.facing, cameraInfo.orientation,
                        cameraParameters.flatten());
                params.cameras.add(cameraInfoParam);
            }
            if (sharedCameraPreview) {
                int[] sharedCameraIds = null;
                // When no camera qualifies, null is passed instead of an empty array.
                if (sharedPreviewCameras.size() > 0) {
                    sharedCameraIds = new int[sharedPreviewCameras.size()];
                    for (int i = 0; i < sharedPreviewCameras.size(); ++i) {
                        sharedCameraIds[i] = sharedPreviewCameras.get(i);
                    }
                }
                CameraProxy.getInstance(context).disableCamerasInSharedPreviewMode(sharedCameraIds);
            }
        }
        params.setCameraSharedPreview(sharedCameraPreview);
        params.supportedAudioMimes = supportedAudioMimes;
        params.setDisableAudioEncodeOnStart(!audioStreamEnabled);
        // The session must exist before sendVideoStreamEncOp; a null surface from the constructor
        // makes the stream start disabled.
        session = ZMCAPlayerController.getInstance().createSession(params, this);
        session.sendVideoStreamEncOp(videoStreamEnabled);
    }

    /**
     * Opens a new connection. If it is already connected with the same width and height, it
     * returns without doing anything; otherwise it tears the old connection down first. It then
     * bumps connectionSeq, records connectTime, creates the session, and finally builds the camera
     * proxy, which needs that session.
     */
    private void initConnection(int width, int height) {
        Log.d(TAG, "initConnection");
        if (connected) {
            if (displayWidth == width && displayHeight == height) {
                Log.i(TAG, "connection has been init before, no properties changed, return");
                return;
            }
            Log.i(TAG, "connection has been init before, destroy it");
            destroyConnection(connectionSeq);
        }
        displayWidth = width;
        displayHeight = height;
        connected = true;
        // Bumping the sequence before createSession turns any destroyConnection still carrying the
        // old number into a no-op.
        connectionSeq++;
        connectTime = System.currentTimeMillis();
        createSession();
        if (sharedCameraPreview) {
            if (remoteRender) {
                // The session has already been created by the time this throws.
                throw new RuntimeException("shared camera preview not supported in remote render mode");
            }
            cameraProxy = CameraProxy.getInstance(context.getApplicationContext());
            // The shared proxy takes its stream target from a preference, with a built-in default.
            cameraProxy.parseRtmpUrl(prefs.getString("pref_custom_rtmp_server_addr", "rtmp://203.0.113.95:1935/mystream/1"));
            cameraProxy.setSessionMessageListener(session, cameraCallback);
        } else {
            // Without shared preview, each connection gets its own proxy bound to this session,
            // and destroyConnection destroys it again.
            cameraProxy = new CameraProxy(context, session, remoteRender);
            cameraProxy.setMessageListener(cameraCallback);
        }
    }

    private void destroyConnection(int connectionSeq) {
        destroyConnection(connectionSeq, false);
    }

    /**
     * Releases everything belonging to the connection numbered connectionSeq, in this order:
     * camera proxy, remote decoders and their queued frames, remote encoders, microphone, sensor
     * and location listeners, players, audio decoder, raw video decoder and finally the session. A
     * stale sequence, or a state that is already disconnected, returns early, so repeated calls do
     * nothing. The listener hears onSessionClosed only when isSessionExit is true.
     */
    private void destroyConnection(int connectionSeq, boolean isSessionExit) {
        if (connectionSeq != this.connectionSeq) {
            Log.w(TAG, "call destroyConnection with seq=" + connectionSeq
                    + " not match with current mSeq=" + this.connectionSeq);
            return;
        }
        if (!connected) {
            Log.i(TAG, "no active session, ignore destroyConnection");
            return;
        }
        Log.i(TAG, "start destroyConnection(showMessage=" + isSessionExit + ")");
        if (sharedCameraPreview) {
            if (cameraProxy != null) {
                cameraProxy.destroySession(session);
                cameraProxy = null;
            }
        } else {
            if (cameraProxy != null) {
                cameraProxy.destroy();
                cameraProxy = null;
            }
        }
        // destroy all remote video decoders
        synchronized (remoteVideoDecoders) {
            if (!remoteVideoDecoders.isEmpty()) {
                for (java.util.Map.Entry<Integer, RemoteDecoderBase> e : remoteVideoDecoders.entrySet()) {
                    RemoteDecoderBase decoder = e.getValue();
                    // Null values are skipped so one missing decoder does not stop the rest from
                    // being destroyed.
                    if (decoder == null) {
                        Log.w(TAG, "null RemoteVideoDecoder for handle " + e.getKey());
                        continue;
                    }
                    decoder.destroy();
                }
            }
            remoteVideoDecoders.clear();
        }
        synchronized (pendingVideoFrames) {
            pendingVideoFrames.clear();
        }
        synchronized (remoteVideoEncoders) {
            for (RemoteVideoEncoder encoder : remoteVideoEncoders.values()) {
                encoder.destroy();
            }
            remoteVideoEncoders.clear();
        }
        if (audioRecorder != null) {
            audioRecorder.stop(false);
            audioRecorder = null;
        }
        // Unregisters the listener from all sensors at once, ending every activation made by
        // onSensorOp.
        sensorManager.unregisterListener(sensorListener);
        locationManager.removeUpdates(locationListener);
        releasePlayer(videoPlayer); videoPlayer = null;
        releasePlayer(audioPlayer); audioPlayer = null;
        if (audioDecoder != null) {
            audioDecoder.stop(); audioDecoder = null;
        }
        // Cleared before the raw decoder and the session go away, so onVideoFrame stops feeding
        // the decoder from this point on.
        connected = false;
        releaseRawDecoder(rawVideoDecoder); rawVideoDecoder = null;
        // The session is destroyed last, because the parts released above were built with it.
        if (session != null) {
            session.destroy(); session = null;
        }
        if (isSessionExit) {
            notifySessionEnd();
        }
        Log.i(TAG, "end destroyConnection");
    }

    private void notifySessionEnd() {
        if (listener != null) {
            listener.onSessionClosed(sessionSeq, "");
        }
    }

    /**
     * stop and release are each wrapped in their own try, so a failing stop still lets release
     * run; all errors are ignored.
     */
    private void releasePlayer(IjkMediaPlayer player) {
        if (player == null) return;
        try {
            player.stop();
        } catch (Exception e) {

        }
        try {
            player.release();
        } catch (Exception e) {

        }
    }

    private void releaseRawDecoder(VideoDecoder decoder) {
        if (decoder == null) return;
        decoder.destroy();
    }

    /**
     * Replaces any current player with a new IjkMediaPlayer drawing to the current surface. The
     * options request MediaCodec decoding for all videos, shrink probing and analysis, flush
     * packets at once, turn off packet buffering and allow frame dropping, so playback starts with
     * little delay. If the URL cannot be set, the player is released and left null, which
     * qosRunnable treats as no player.
     */
    private void startVideoPlayer(String url) {
        if (videoPlayer != null) {
            Log.i(TAG, "destroy old player");
            videoPlayer.stop();
            videoPlayer.release();
            videoPlayer = null;
        }
        videoPlayer = new IjkMediaPlayer();
        videoPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-all-videos", 1);
        videoPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 2048);
        videoPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "flush_packets", 1);
        videoPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0);
        videoPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1);
        videoPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "first-high-water-mark-ms", 0);
        videoPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "next-high-water-mark-ms", 0);
        videoPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "last-high-water-mark-ms", 0);
        videoPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "min-frames", 60);
        videoPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max-buffer-size", 1024 * 1024);
        videoPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "video-pictq-size", 60);
        videoPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 0L);
        videoPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "fpsprobesize", 32);
        videoPlayer.setSurface(surface);
        try {
            videoPlayer.setDataSource(url);
        } catch (IOException e) {
            Log.w(TAG, "failed to set data source:" + e.toString());
            releasePlayer(videoPlayer);
            videoPlayer = null;
            return;
        }
        // Preparation is asynchronous, and start is called right after it without waiting.
        videoPlayer.prepareAsync();
        videoPlayer.start();
    }

    /**
     * Works like the video path but with no surface and no MediaCodec option, and it routes output
     * to STREAM_MUSIC. A URL that fails leaves audioPlayer null.
     */
    private void startAudioPlayer(String url) {
        if (audioPlayer != null) {
            Log.i(TAG, "destroy old audio player");
            audioPlayer.stop();
            audioPlayer.release();
            audioPlayer = null;
        }
        audioPlayer = new IjkMediaPlayer();
        audioPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 2048);
        audioPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "flush_packets", 1);
        audioPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0);
        audioPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1);
        audioPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 0L);
        audioPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "fpsprobesize", 32);
        try {
            audioPlayer.setDataSource(url);
            audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        } catch (IOException e) {
            Log.w(TAG, "failed to set data source:" + e.toString());
            releasePlayer(audioPlayer);
            audioPlayer = null;
            return;
        }
        audioPlayer.prepareAsync();
        audioPlayer.start();
    }

    /**
     * Replaces the current audio decoder with one for mime and starts it. Opus gets an
     * OpusAudioPlayer at 48000 Hz; any other mime, including the AAC types advertised in
     * createSession, gets an AudioDecoder at 44100 Hz. Both output stereo 16-bit PCM.
     */
    private void createAudioDecoder(String mime) {
        if (audioDecoder != null) {
            audioDecoder.stop();
            audioDecoder = null;
        }
        if (TextUtils.equals(mime, MediaFormat.MIMETYPE_AUDIO_OPUS)) {
            audioDecoder = new OpusAudioPlayer(context, mime, 48000,
                    AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        } else {
            audioDecoder = new AudioDecoder(context, mime, 44100,
                    AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        }
        audioDecoder.start();
    }

    /**
     * Maps a Sensor back to its handle, counting from 1, by object identity, so it matches only
     * objects from this sensorList. It returns -1 when the sensor is not found.
     */
    private int indexOfSensor(Sensor s) {
        if (sensorList != null) {
            for (int i = 0; i < sensorList.size(); ++i) {
                if (sensorList.get(i) == s) {
                    return i + 1;
                }
            }
        }
        return -1;
    }

    /**
     * Records mono 16-bit audio at 44100 Hz with a buffer five times the platform minimum; for
     * example, a minimum of 3584 bytes gives 17920.
     */
    private AudioRecord createAudioRecord() {
        int minOutputBufferSize = AudioRecord.getMinBufferSize(44100,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT
        );
        return new AudioRecord(MediaRecorder.AudioSource.DEFAULT,
                44100,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                minOutputBufferSize * 5
        );
    }

    /**
     * Encodes the masked action as one letter for the session. Actions not listed, such as hover,
     * map to '\0' and are still sent.
     */
    private char toMotionActionChar(MotionEvent event) {
        char action = '\0';
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: action = 'd'; break;
            case MotionEvent.ACTION_MOVE: action = 'm'; break;
            case MotionEvent.ACTION_UP: action = 'u'; break;
            case MotionEvent.ACTION_POINTER_DOWN: action = 'e'; break;
            case MotionEvent.ACTION_POINTER_UP: action = 'v'; break;
            case MotionEvent.ACTION_CANCEL: action = 'c'; break;
        }
        return action;
    }

    /**
     * Events are dropped while no session exists; the handle comes from indexOfSensor and the
     * values array is passed through as is.
     */
    private void sendSensorEvent(SensorEvent event) {
        if (session == null) return;
        session.sendSensorEvent(indexOfSensor(event.sensor), event.sensor.getType(),
                event.accuracy, event.timestamp, event.values
        );
    }

    /**
     * Sends the provider, coordinates, accuracy, wall-clock time and elapsed-realtime nanos;
     * dropped while no session exists.
     */
    private void sendLocation(Location location) {
        if (session == null) return;
        session.sendLocationEvent(location.getProvider(),
                location.getLatitude(), location.getLongitude(), location.getAccuracy(),
                location.getTime(), location.getElapsedRealtimeNanos()
        );
    }

    /**
     * Calls stop first so the sleep key still reaches the session. It then releases the video
     * player, detaches the surface from a remote-render session and destroys the connection.
     */
    public void detach() {
        stop();
        releasePlayer(videoPlayer);
        videoPlayer = null;
        if (remoteRender && session != null) session.updateDisplay(null, 0, 0);
        destroy();
    }

    /**
     * Wakes the remote device with a key down/up pair and posts the stats, mock location and QoS
     * tasks, which first run later on the handler's looper.
     */
    public void start() {
        sendKeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_WAKEUP);
        sendKeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_WAKEUP);
        handler.post(statsRunnable);
        handler.post(mockLocationRunnable);
        handler.post(qosRunnable);
    }

    /**
     * Removes the periodic tasks, then sends a sleep key down/up pair; the session itself stays
     * open.
     */
    public void stop() {
        handler.removeCallbacks(statsRunnable);
        handler.removeCallbacks(mockLocationRunnable);
        handler.removeCallbacks(qosRunnable);
        sendKeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SLEEP);
        sendKeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SLEEP);
    }

    /**
     * Passes the current sequence, so the check always matches and the live connection, if any, is
     * torn down.
     */
    public void destroy() {
        destroyConnection(connectionSeq);
    }

    /**
     * Turns remote video stream encoding on or off, sending a message only when the value changes.
     * It throws in remote render mode and needs an existing session.
     */
    public void setVideoStreamEnabled(boolean enable) {
        if (remoteRender) throw new IllegalStateException("call setEnableVideoStream while in remote render mode");
        boolean oldValue = videoStreamEnabled;
        videoStreamEnabled = enable;
        if (oldValue != enable) session.sendVideoStreamEncOp(enable);
    }

    /**
     * Same as for video, but allowed in either render mode; it also needs an existing session.
     */
    public void setAudioStreamEnabled(boolean enable) {
        boolean oldValue = audioStreamEnabled;
        audioStreamEnabled = enable;
        if (oldValue != enable) session.sendAudioStreamEncOp(enable);
    }

    /**
     * Applies a new surface and size to the locally played stream; it is ignored in remote render
     * mode. The raw decoder is always dropped, and with a null surface nothing more happens.
     * Otherwise a fresh encoder config is sent. Example: going from 1280x720 to 1920x1080 makes
     * resChanged true, so only the new config is sent and the stream is not toggled.
     */
    public void updateDisplay(int width, int height, Surface surface, Bundle displayConfig) {
        if (remoteRender) return;
        if (rawVideoDecoder != null) {
            rawVideoDecoder.destroy();
            rawVideoDecoder = null;
        }
        this.surface = surface;
        if (surface == null) return;
        boolean resChanged = displayWidth != width || displayHeight != height;
        int oldBitrate = videoBitrate;
        displayWidth = width;
        displayHeight = height;
        if (displayConfig != null) {
            // A display config can override the bitrate; without the key the current value stays.
            videoBitrate = displayConfig.getInt("video_stream_start_bitrate", videoBitrate);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean videoCbrMode = prefs.getBoolean("pref_video_cbr_mode", false);
        ZMCAPlayerController.SessionParams.VideoStreamEncCfg videoStreamEncCfg = new ZMCAPlayerController.SessionParams.VideoStreamEncCfg();
        videoStreamEncCfg.bitrateMode = videoCbrMode ? 2 : 1;
        videoStreamEncCfg.bitrate = videoBitrate;
        videoStreamEncCfg.maxBitrate = videoBitrate * 2;
        videoStreamEncCfg.iframeInterval = 3000;
        videoStreamEncCfg.idrInterval = 0;
        videoStreamEncCfg.fps = prefs.getInt("pref_video_fps", 30);
        videoStreamEncCfg.videoWidth = displayWidth;
        videoStreamEncCfg.videoHeight = displayHeight;
        session.updateVideoStreamEncCfg(videoStreamEncCfg);
        // restart the stream when the encoder config itself did not change
        if (videoStreamEnabled && !resChanged && videoBitrate == oldBitrate) {
            session.sendVideoStreamEncOp(false);
            session.sendVideoStreamEncOp(true);
        }
    }

    /**
     * Only logs; the GPU values are printed as received.
     */
    @Override
    public Object onSessionConnected(int gpuApi, String gpuName) {
        Log.d(TAG, "sessionConnected: flags=" + Integer.toHexString(gpuApi) + ", msg=" + gpuName);
        return null;
    }

    @Override
    public Object onSessionFrame(int width, int height, byte[] pixels) {
        Log.d(TAG, "sessionFrame: " + width + "x" + height + ", frame.length " + pixels.length);
        return null;
    }

    @Override
    public Object onSessionFrame(int width, int height, int textureId) {
        Log.d(TAG, "sessionFrame: " + width + "x" + height + ", texture " + textureId);
        return null;
    }

    @Override
    public Object onEchoDelay(int delayTimeMs) {
        // Kept for the next reportStats line.
        echoDelay = delayTimeMs;
        return null;
    }

    /**
     * Handles sensor ops from the remote side. subOp 1 registers the sensor at handle with its
     * stored period and latency when arg1 is nonzero, and unregisters it otherwise. subOp 2 stores
     * new values, converting nanoseconds to the microseconds that SensorManager.registerListener
     * takes. Other subOps and handles outside 1..size are ignored.
     */
    @Override
    public Object onSensorOp(int subOp, int handle, int arg1, int arg2) {
        switch (subOp) {
            case 1: {
                Log.i(TAG, "activateSensor(handle=" + handle + ", enabled=" + arg1 + ")");
                SensorConfig config = sensorConfigs.get(handle);
                if (handle <= 0 || handle > sensorList.size() || config == null) {
                    Log.w(TAG, "invalid sensor handle:" + handle);
                    break;
                }
                Sensor sensor = sensorList.get(handle - 1);
                if (arg1 != 0) {
                    sensorManager.registerListener(sensorListener, sensor, config.samplingPeriod, config.maxLatency);
                } else {
                    sensorManager.unregisterListener(sensorListener, sensor);
                }
                break;
            }
            case 2: {
                Log.i(TAG, "batchSensor(handle=" + handle + ", sampling_period_ns=" + arg1 +
                        ", max_report_latency_ns=" + arg2);
                SensorConfig config = sensorConfigs.get(handle);
                if (handle <= 0 || handle > sensorList.size() || config == null) {
                    Log.w(TAG, "invalid sensor handle:" + handle);
                    break;
                }
                // Example: 20,000,000 ns becomes 20000 microseconds. New values take effect only
                // at the next activation.
                config.samplingPeriod = arg1 / 1000;
                config.maxLatency = arg2 / 1000;
                break;
            }
            default:
                break;
        }
        return null;
    }

    /**
     * Starts or stops location delivery. Cancel clears the mock provider and its loop and removes
     * the listener. A request first seeds a mock provider from the last known fused location when
     * in mock mode. It then registers for fused updates at minTimeMs, with no minimum distance, on
     * the main looper; a missing location permission shows up as a logged SecurityException.
     */
    @Override
    public Object onLocationUpdateOp(boolean cancel, long minTimeMs) {
        if (cancel) {
            Log.i(TAG, "disable location listener");
            if (mockLocation) {
                mockLocationProvider = null;
                handler.removeCallbacks(mockLocationRunnable);
            }
            locationManager.removeUpdates(locationListener);
            return null;
        }
        Log.i(TAG, "request location update, interval=" + minTimeMs + "ms");
        if (mockLocation && mockLocationProvider == null) {
            Location location = null;
            try {
                location = locationManager.getLastKnownLocation(LocationManager.FUSED_PROVIDER);
            } catch (SecurityException e) {
                Log.w(TAG, "failed to requestLocationUpdates:" + e.toString());
            }
            Log.i(TAG, "last location=" + (location == null ? "null" : location.toString()));
            // If no last location is known, the first real fix that reaches the listener seeds the
            // mock provider instead.
            if (location != null) {
                mockLocationProvider = new SimpleLocationMock(location);
                handler.removeCallbacks(mockLocationRunnable);
                handler.post(mockLocationRunnable);
            }
        }
        try {
            locationManager.requestLocationUpdates(LocationManager.FUSED_PROVIDER, minTimeMs,
                    0, locationListener, Looper.getMainLooper());
        } catch (SecurityException e) {
            Log.w(TAG, "failed to requestLocationUpdates:" + e.toString());
        }
        return null;
    }

    /**
     * Mirrors remote app notifications locally. Each of the count messages is a JSON object with a
     * required "key" and "tick" and an optional "title" and "text". subOp 1 cancels the
     * notification tagged with key; any other subOp posts or updates it. A message that fails to
     * parse or has an empty key is skipped, and a count of 0 is rejected.
     */
    @Override
    public Object onPackageNotificationOp(String pkg, int count, int subOp, String[] messages) {
        Log.i(TAG, "notification update " + "pkg=" + pkg + ", count=" + count + ", opCode=" + subOp +
                ", notifications=" + Arrays.toString(messages));
        if (count == 0) {
            Log.e(TAG, "Invalid notification count: " + count);
            return null;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < count; ++i) {
            String key, title, text, ticker;
            try {
                JSONObject notification = new JSONObject(messages[i]);
                key = notification.getString("key");
                title = notification.optString("title", null);
                text = notification.optString("text", null);
                ticker = notification.getString("tick");
            } catch (Exception e) {
                Log.e(TAG, "Parse notification " + messages[i] + " failed !", e);
                continue;
            }
            if (TextUtils.isEmpty(key)) continue;
            // A missing title falls back to a label with the package name, and a missing text
            // falls back to the ticker.
            if (title == null) title = "docker app: " + pkg;
            if (text == null) text = ticker;
            if (subOp == 1) {
                // All notifications share one id and are told apart by key as the tag, so the same
                // key always updates or cancels the same notification.
                manager.cancel(key, 0x123456);
            } else {
                Notification.Builder builder = new Notification.Builder(context)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setTicker(ticker)
                        .setPriority(Notification.PRIORITY_DEFAULT)
                        .setAutoCancel(false);
                // Notifications posted within 5000 ms of connecting get no default sound.
                if (System.currentTimeMillis() - connectTime > 5000) {
                    builder.setDefaults(Notification.DEFAULT_SOUND);
                }
                manager.notify(key, 0x123456, builder.build());
            }
        }
        return null;
    }

    /**
     * Starts or stops microphone capture for the remote side; a repeated enable or disable is
     * logged and ignored. Encoded frames leave through audioRecordCallback.
     */
    @Override
    public Object onAudioRecordOp(boolean enable) {
        if (enable) {
            if (audioRecorder != null) {
                Log.w(TAG, "enable audio record while already enabled");
                return null;
            }
            Log.i(TAG, "start audio record");
            audioRecorder = new AudioEncoder(context, createAudioRecord(), audioRecordCallback);
            audioRecorder.start();
        } else {
            if (audioRecorder == null) {
                Log.w(TAG, "disable audio record while already disabled");
                return null;
            }
            audioRecorder.stop(false);
            audioRecorder = null;
        }
        return null;
    }

    @Override
    public Object onCameraOp(int subOp, int param1, String param2) {
        // The proxy is gone once the session has been destroyed.
        if (cameraProxy == null) {
            return null;
        }
        // Shared preview messages need the session passed along because the proxy is shared;
        // otherwise the proxy already holds its session.
        if (sharedCameraPreview) {
            cameraProxy.handleSessionRemoteMessage(subOp, param1, param2, session);
        } else {
            cameraProxy.handleRemoteMessage(subOp, param1, param2);
        }
        return null;
    }

    @Override
    public Object onImeShowOp(int imeShow, int inputType, int imeOptions, int extraInt) {
        Log.d(TAG, "onImeShowOp: show " + imeShow + ", type 0x" + Integer.toHexString(inputType)
                + ", flags 0x" + Integer.toHexString(imeOptions)
                + ", curTextLen " + extraInt
        );
        return null;
    }

    /**
     * Feeds audio frames to the decoder made by onAudioOutputConfigChanged. Frames that arrive
     * before that decoder exists are dropped, and nothing happens unless audio output is enabled.
     */
    @Override
    public Object onAudioFrame(byte[] data, boolean isConfigFrame) {
        if (audioOutputEnabled) {
            if (audioDecoder == null) {
                Log.w(TAG, "no mAudioDecoder, drop audio frame data");
                return null;
            }
            audioDecoder.queueFrame(data, isConfigFrame);
        }
        return null;
    }

    @Override
    public Object onAudioDeviceRoute(int devices) {
        Log.d(TAG, "onAudioDeviceRoute: devices " + Integer.toHexString(devices)
        );
        return null;
    }

    @Override
    public Object onAppMessageReport(String pkgName, String msgKey, String msg) {
        Log.d(TAG, "onAppMessageReport: pkg=" + pkgName + ", msgTitle=" + msgKey + ", msgContent=" + msg
        );
        return null;
    }

    @Override
    public Object onStartActivityUri(String pkg, String componentClass, String action, String extraData) {
        return null;
    }

    @Override
    public Object onStartActivityForResult(int requestCode, int flags, String action, String extraJson) {
        return null;
    }

    @Override
    public Object onSimpleClipDataOp(String text) {
        return null;
    }

    /**
     * Answers a doc view start at once with an end event carrying the same readonly value and
     * true.
     */
    @Override
    public Object onRemoteSingleDocViewSessionStartOp(int readonly, int urlLen, String url, long cookie, String extraData) {
        session.sendRemoteDocViewSessionEndEvent(readonly, true);
        return null;
    }

    @Override
    public Object onRemoteDocData(int fd, int bytesToRead, long offset, boolean hasMoreData, byte[] data) {
        return null;
    }

    @Override
    public Object onUploadFileSessionEndOp(int result, int cookie, String url) {
        return null;
    }

    @Override
    public Object onUploadFileAckOp(int numBytesWritten, int bytesToWrite, long writeCookie, int extraSize, String extraJson) {
        return null;
    }

    @Override
    public Object onNotifyActivityLifecycle(int lifecycle, String componentClass) {
        return null;
    }

    /**
     * Starts stream players for the URLs the session supplies. An empty video URL is accepted only
     * with remote render or raw video output, and throws otherwise. Audio plays only when audio
     * output is enabled and a URL is present.
     */
    @Override
    public Object onVideoAudioUrl(String videoUrl, String audioUrl) {
        Log.d(TAG, "sessionConnected: videoSource=" + videoUrl + ", audioSource=" + audioUrl);
        if (!TextUtils.isEmpty(videoUrl)) {
            startVideoPlayer(videoUrl);
        } else {
            if (!remoteRender) {
                if (!videoOutputEnabled) {
                    throw new IllegalStateException("invalid video source url while " +
                            "mRemoteRender=false and mEnableVideoOutput=false");
                }
            }
        }
        if (audioOutputEnabled && !TextUtils.isEmpty(audioUrl)) {
            startAudioPlayer(audioUrl);
        }
        return null;
    }

    /**
     * Builds a fresh raw video decoder on the surface when raw video output is on and the mime is
     * AVC or HEVC; other mimes are ignored. Raw output cannot coexist with remote render or a URL
     * player, so either of those throws. An older decoder is destroyed first, and with no surface
     * no decoder is made.
     */
    @Override
    public Object onDisplayConfigChanged(int codecId, int width, String mime) {
        if (videoOutputEnabled && (TextUtils.equals(MediaFormat.MIMETYPE_VIDEO_AVC, mime)
                || TextUtils.equals(MediaFormat.MIMETYPE_VIDEO_HEVC, mime)
        )) {
            if (remoteRender || videoPlayer != null) {
                throw new IllegalStateException("invalid video mine while mRemoteRender=" + remoteRender
                        + ", mPlayer=" + videoPlayer
                );
            }
            if (rawVideoDecoder != null) {
                rawVideoDecoder.destroy();
                rawVideoDecoder = null;
            }
            if (surface == null) {
                Log.e(TAG, "no surface exist, ignore onDisplayConfigChanged message");
                return null;
            }
            rawVideoDecoder = new VideoDecoder(surface, null);
            rawVideoDecoder.onConfigChanged(0, codecId, width, mime);
        }
        return null;
    }

    /**
     * Pushes raw frames to rawVideoDecoder only while connected and with raw output on; frames
     * that arrive before onDisplayConfigChanged are dropped.
     */
    @Override
    public Object onVideoFrame(byte[] data, boolean isKeyFrame, boolean isConfigFrame) {
        if (videoOutputEnabled) {
            if (!connected) return null;
            if (rawVideoDecoder == null) {
                Log.e(TAG, "receive raw video frame while no mRawVideoDecoder exist");
                return null;
            }
            rawVideoDecoder.pushFrame(data, isKeyFrame, isConfigFrame);
        }
        return null;
    }

    /**
     * Chooses the audio decoding path for a new mime. With a URL audio player only AAC-LC is
     * allowed. Otherwise the decoder is kept if its mime already matches and replaced if not; for
     * example, a switch from audio/aac-lc to audio/opus creates an OpusAudioPlayer.
     */
    @Override
    public Object onAudioOutputConfigChanged(String mime) {
        if (audioOutputEnabled) {
            if (audioPlayer != null) {
                if ("audio/aac-lc".equals(mime)) return null;
                throw new IllegalStateException("audio over rtmp only supports audio/aac-lc");
            }
            if (audioDecoder != null && audioDecoder.getMime().equals(mime)) {
                return null;
            }
            if (audioDecoder != null) {
                Log.i(TAG, "recreate audio decoder as mime changed from " + audioDecoder.getMime() + " to " + mime);
            } else {
                Log.i(TAG, "create audio decoder with mime " + mime);
            }
            createAudioDecoder(mime);
        }
        return null;
    }

    @Override
    public Object onRxPktStatsUpdate(int droppedPackets, int reserved, int reordered, int recvCount) {
        return null;
    }

    /**
     * Reports a network error to the listener once; later errors, and errors after disconnect, are
     * ignored. The flag is checked and set under the controller's lock so two errors at the same
     * moment cannot both pass. The notification is posted to the handler so the listener runs on
     * the handler's thread, and the connection is not destroyed here.
     */
    @Override
    public Object onNetworkError(String msg) {
        if (!connected) return null;
        synchronized (this) {
            if (networkErrorReported) return null;
            networkErrorReported = true;
        }
        Log.d(TAG, "session:" + sessionSeq + " network connection error:" + msg + ", destroy session");
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifySessionEnd();
            }
        });
        return null;
    }

    /**
     * Manages remote-side video decoders keyed by handle, under the map's lock. Create does
     * nothing. The first Control for an unknown handle builds the decoder from the "width",
     * "height", "mime" and "isSyncMode" values in its message: SurfaceVideoDecoder in sync mode,
     * RemoteVideoDecoder otherwise. Later Control messages go to the existing decoder, and unknown
     * subOp codes map to none and throw.
     */
    @Override
    public Object onRemoteVideoDecoderOp(int subOp, int handle, int flags, long timestamp, byte[] data) {
        synchronized (remoteVideoDecoders) {
            RemoteDecoderBase decoder;
            switch (DecoderOp.fromCode(subOp)) {
                case Create:
                    break;
                case Destroy:
                    if (remoteVideoDecoders.containsKey(handle)) {
                        decoder = remoteVideoDecoders.get(handle);
                        if (decoder != null) {
                            decoder.destroy();
                        }
                        remoteVideoDecoders.remove(handle);
                    } else {
                        Log.w(TAG, "try to destroy remote video decoder " + handle
                                + " that not exist"
                        );
                    }
                    break;
                case Control:
                    decoder = remoteVideoDecoders.get(handle);
                    if (decoder == null) {
                        Point size = new Point(0, 0);
                        String ctrlMsg = new String(data, StandardCharsets.UTF_8);
                        parseSize(ctrlMsg, size);
                        String mime = parseMime(ctrlMsg);
                        boolean isSyncMode = isSyncMode(ctrlMsg);
                        // A message without a full size or a mime throws; for example,
                        // "width=1280;mime=video/avc" leaves height at 0.
                        if (size.x <= 0 || size.y <= 0 || TextUtils.isEmpty(mime)) {
                            throw new IllegalArgumentException("invalid control message:" + ctrlMsg);
                        }
                        Log.i(TAG, "create remote video decoder " + handle
                                + ", dimen " + size.x + "x" + size.y
                                + ", mime " + mime + ", isSyncMode=" + isSyncMode);
                        if(isSyncMode){
                            decoder = new SurfaceVideoDecoder(session, handle, size.x, size.y, mime);
                        }else{
                            decoder = new RemoteVideoDecoder(session, handle, size.x, size.y, mime);
                        }
                        remoteVideoDecoders.put(handle, decoder);
                    } else {
                        decoder.onControlMessage(new String(data, StandardCharsets.UTF_8));
                    }
                    break;
                case Decode:
                    decoder = null;
                    if (remoteVideoDecoders.containsKey(handle)) {
                        decoder = remoteVideoDecoders.get(handle);
                    }
                    if (decoder != null) {
                        // Decode asks the decoder to draw into its texture, passing the flags
                        // through.
                        decoder.onBlitToTexture(flags);
                    } else {
                        Log.w(TAG, "try to decode with non-exist remote video decoder " + handle);
                    }
                    break;
                case VideoFrame:
                    decoder = null;
                    if (remoteVideoDecoders.containsKey(handle)) {
                        decoder = remoteVideoDecoders.get(handle);
                    }
                    if (decoder != null) {
                        // feed frames queued before the decoder existed first
                        List<QueuedFrame> queue = null;
                        synchronized (pendingVideoFrames) {
                            queue = pendingVideoFrames.get(handle);
                            if (queue != null) pendingVideoFrames.remove(handle);
                        }
                        if (queue != null && queue.size() > 0) {
                            for (QueuedFrame f : queue) {
                                decoder.onFrame(f.data, f.keyFrame, f.configFrame, f.timestamp);
                            }
                        }
                        // Bit 0 of flags marks a key frame and bit 1 a config frame, so flags 3
                        // sets both.
                        boolean keyFrame = (flags & 0x1) != 0;
                        boolean configFrame = (flags & 0x2) != 0;
                        decoder.onFrame(data, keyFrame, configFrame, timestamp);
                    } else {
                        // Frames for a handle with no decoder are kept, not dropped, so they can
                        // be fed once a Control message creates the decoder.
                        Log.w(TAG, "try to queue video frame data with non-exist remote video decoder " + handle);
                        synchronized (pendingVideoFrames) {
                            List<QueuedFrame> queue = pendingVideoFrames.get(handle);
                            if (queue == null) {
                                queue = new ArrayList<>();
                                pendingVideoFrames.put(handle, queue);
                            }
                            boolean keyFrame = (flags & 0x1) != 0;
                            boolean configFrame = (flags & 0x2) != 0;
                            queue.add(new QueuedFrame(data, keyFrame, configFrame, timestamp));
                        }
                    }
                    break;
                default:
                    throw new IllegalArgumentException("invalid RemoteVideoDecoderSubOp " + subOp);
            }
        }
        return null;
    }

    /**
     * One video frame held until its decoder exists; it keeps a reference to the caller's byte
     * array, not a copy.
     */
    static class QueuedFrame {
        public boolean keyFrame;
        public boolean configFrame;
        public long timestamp;
        public byte[] data;

        public QueuedFrame(byte[] data, boolean keyFrame, boolean configFrame, long timestamp) {
            this.keyFrame = keyFrame;
            this.configFrame = configFrame;
            this.timestamp = timestamp;
            this.data = data;
        }
    }

    /**
     * Uses the same handle scheme for remote video encoders: created on the first Control with a
     * valid "width", "height" and "mime", and destroyed on Destroy. Encode blits the given texture
     * and waits while still holding the map lock, so other encoder ops wait until it returns.
     */
    @Override
    public Object onRemoteVideoEncoderOp(int subOp, int handle, int texture, long timestampMs, long reserved, byte[] data) {
        synchronized (remoteVideoEncoders) {
            RemoteVideoEncoder encoder;
            switch (EncoderOp.fromCode(subOp)) {
                case Create:
                    break;
                case Destroy:
                    if (remoteVideoEncoders.containsKey(handle)) {
                        encoder = remoteVideoEncoders.get(handle);
                        if (encoder != null) {
                            encoder.destroy();
                        }
                        remoteVideoEncoders.remove(handle);
                    } else {
                        Log.w(TAG, "try to destroy remote video encoder " + handle
                                + " that not exist"
                        );
                    }
                    break;
                case Control:
                    encoder = remoteVideoEncoders.get(handle);
                    if (encoder == null) {
                        Point size = new Point(0, 0);
                        String ctrlMsg = new String(data, StandardCharsets.UTF_8);
                        parseSize(ctrlMsg, size);
                        String mime = parseMime(ctrlMsg);
                        if (size.x <= 0 || size.y <= 0 || TextUtils.isEmpty(mime)) {
                            throw new IllegalArgumentException("invalid control message:" + ctrlMsg);
                        }
                        Log.i(TAG, "create remote video encoder " + handle
                                + ", dimen " + size.x + "x" + size.y
                                + ", mime " + mime);
                        encoder = new RemoteVideoEncoder(session, handle, size.x, size.y, mime);
                        remoteVideoEncoders.put(handle, encoder);
                    } else {
                        encoder.onControlMessage(new String(data, StandardCharsets.UTF_8));
                    }
                    break;
                case Encode:
                    encoder = null;
                    if (remoteVideoEncoders.containsKey(handle)) {
                        encoder = remoteVideoEncoders.get(handle);
                    }
                    if (encoder != null) {
                        encoder.blitFromTextureAndWait(texture, timestampMs, reserved);
                    } else {
                        Log.w(TAG, "try to encode with non-exist remote video encoder " + handle);
                    }
                    break;
                default:
                    throw new IllegalArgumentException("invalid RemoteVideoEncoderSubOp " + subOp);
            }
        }
        return null;
    }

    /**
     * Blits a camera's remote preview into a texture; data, when present, is read as a UTF-8 pixel
     * format string. The op is ignored without a camera proxy, and any subOp other than 1 throws.
     */
    @Override
    public Object onRemoteCameraPreviewOp(int subOp, int cameraId, int width, long timestamp, byte[] data) {
        if (cameraProxy == null) {
            Log.w(TAG, "no mCameraProxy exist, ignore remote camera preview operation");
            return null;
        }
        switch (CameraPreviewOp.fromCode(subOp)) {
            case Blit:
                String pixFormatStr = data == null ? null : new String(data, StandardCharsets.UTF_8);
                cameraProxy.blitRemotePreviewToTexture(cameraId, pixFormatStr);
                break;
            default:
                throw new IllegalArgumentException("invalid RemoteCameraPreviewSubOp " + subOp);
        }
        return null;
    }

    /**
     * Storage file ops are not served; the result is always -1L.
     */
    @Override
    public Object onRemoteStorageMediaFileOp(String path, int cmdId, byte[] params, int idx, long magic) {
        return -1L;
    }

    /**
     * Returns null before connecting and after destroyConnection.
     */
    public ZMCAPlayerController.Session getSession() {
        return session;
    }

    /**
     * Sends a touch event with coordinates normalized to the display size; for example, x 540 on a
     * display 1080 pixels wide becomes 0.5. For pointer down and up the action index comes from
     * the pointer-index bits of the action; for other actions it stays 0. The last argument is the
     * milliseconds since the gesture's down event.
     */
    void sendMotionEvent(MotionEvent event) {
        if (session == null) return;
        char action = toMotionActionChar(event);
        int actionIndex = 0;
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN
                || event.getActionMasked() == MotionEvent.ACTION_POINTER_UP)
            actionIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                    >> MotionEvent.ACTION_POINTER_INDEX_SHIFT
            ;
        int[] pointerIds = new int[event.getPointerCount()];
        float[] xCoords = new float[pointerIds.length];
        float[] yCoords = new float[pointerIds.length];
        for (int i = 0; i < event.getPointerCount(); ++i) {
            pointerIds[i] = event.getPointerId(i);
            xCoords[i] = event.getX(i) / displayWidth;
            yCoords[i] = event.getY(i) / displayHeight;
        }
        session.sendMotionEvent(action, actionIndex, pointerIds, xCoords, yCoords,
                (int) (event.getEventTime() - event.getDownTime()));
    }

    /**
     * Dropped while no session exists.
     */
    void sendKeyEvent(int action, int keyCode) {
        if (session == null) return;
        session.sendKeyEvent(action, keyCode);
    }

    /**
     * Sub-operation codes for onRemoteVideoDecoderOp. The constructor ignores its code. fromCode
     * maps 1 to 5 and returns none for anything else, which the handler rejects.
     */
    enum DecoderOp {
        Create(1),
        Destroy(2),
        Control(3),
        Decode(4),
        VideoFrame(5),
        none(0)
        ;

        DecoderOp(int c) {
        }

        static DecoderOp fromCode(int code) {
            switch (code) {
                case 1: return Create;
                case 2: return Destroy;
                case 3: return Control;
                case 4: return Decode;
                case 5: return VideoFrame;
            }
            return none;
        }
    }

    /**
     * Encoder sub-operation codes 1 to 4, with the same scheme: any other code becomes none and is
     * rejected.
     */
    enum EncoderOp {
        Create(1),
        Destroy(2),
        Control(3),
        Encode(4),
        none(0)
        ;

        EncoderOp(int c) {
        }

        static EncoderOp fromCode(int code) {
            switch (code) {
                case 1: return Create;
                case 2: return Destroy;
                case 3: return Control;
                case 4: return Encode;
            }
            return none;
        }
    }

    /**
     * Only code 1, Blit, is known; every other code becomes none and is rejected.
     */
    enum CameraPreviewOp {
        Blit(1),
        none(0)
        ;

        CameraPreviewOp(int c) {
        }

        static CameraPreviewOp fromCode(int code) {
            switch (code) {
                case 1: return Blit;
            }
            return none;
        }
    }

    /**
     * Told when the session ends. clientSeq is the controller's sessionSeq, and msg is always ""
     * when this class calls it.
     */
    public interface SessionListener {
        void onSessionClosed(int clientSeq, String msg);
    }

    /**
     * Sampling period and maximum report latency in microseconds for one sensor, both 0 until a
     * batch op arrives; the constructor stores only these two values.
     */
    static class SensorConfig {
        int samplingPeriod, maxLatency;

        public SensorConfig(Sensor sensor, boolean active, int period, int latency) {
            samplingPeriod = period;
            maxLatency = latency;
        }
    }
}
