/*
 * Runs one remote-streaming session as a full-screen Android activity: it shows the remote display
 * locally and sends local input, sensors, location, microphone, camera and clipboard back. When
 * the surface is first sized, initConnection builds a session from the preferences and device
 * data, and the session's callback methods below then drive playback, decoding, IME,
 * notifications, intents and document downloads. Local listeners route touches, keys, sensor
 * readings and locations into the session through the send* helpers. State is kept in fields
 * shared by the main thread and the callbacks, and some maps are guarded by locks.
 * destroyConnection tears everything down in a fixed order and clears the session last.
 */
package com.galtenor.yungame.client;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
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
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.galtenor.cloudapp.player.ZMCAPlayerController;
import com.galtenor.cloudapp.player.ZMCAPlayerController.SessionParams;
import com.galtenor.cloudapp.player.ZMCAPlayerController.SessionParams.CameraInfo;
import com.galtenor.cloudapp.player.ZMCAPlayerController.SessionParams.SensorInfo;
import com.galtenor.yungame.R;
import com.galtenor.yungame.ime.ImeInput;
import com.galtenor.yungame.token.DeviceTokenProvider;
import com.galtenor.yungame.utils.ImmersiveMode;
import com.galtenor.yungame.utils.KeyboardPopupWindow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class VideoActivity extends Activity
        implements SurfaceHolder.Callback,
        ZMCAPlayerController.Session.Callback, KeyboardPopupWindow.KeyboardStateListener,
        KeyboardPopupWindow.DisplayRotationListener, ClipboardManager.OnPrimaryClipChangedListener {

    /**
     * Log tag shared by every log call in the activity and its inner classes.
     */
    final static String TAG = VideoActivity.class.getSimpleName();
    static {
        // Runs once per class load, so the IjkMediaPlayer native libraries are in place before
        // startVideoPlayer or startAudioPlayer creates a player.
        IjkMediaPlayer.loadLibrariesOnce(null);
    }

    /**
     * Player for a streamed video URL; it is set only by onVideoAudioUrl, and
     * onDisplayConfigChanged refuses raw decoding while it exists.
     */
    private IjkMediaPlayer videoPlayer = null;
    private IjkMediaPlayer audioPlayer = null;
    /**
     * Decodes audio frames the session pushes in onAudioFrame; onAudioOutputConfigChanged
     * recreates it when the MIME type changes.
     */
    private MediaDecoder audioDecoder = null;

    /**
     * The active remote session, or null before initConnection and after destroyConnection; every
     * send helper checks it for null first.
     */
    private ZMCAPlayerController.Session session = null;
    private SensorManager sensorManager;
    private LocationManager locationManager;
    /**
     * Source of generated locations while mock mode is on; it is seeded from the first real or
     * last-known location and cleared when the remote side disables updates.
     */
    private SimpleLocationMock mockLocationProvider = null;
    /**
     * Read from preferences in onCreate; when true, real location updates only seed the mock
     * provider and are never forwarded.
     */
    private boolean mockLocationEnabled = false;
    private AudioEncoder audioRecorder;
    /**
     * Camera bridge created per connection in initConnection and destroyed first in
     * destroyConnection; camera callbacks check it for null.
     */
    private CameraProxy cameraProxy = null;
    /**
     * When true the remote side renders onto the local surface through session.updateDisplay
     * instead of sending a video stream; it is read once in onCreate.
     */
    private boolean remoteRender = false;

    // video settings.
    private String serverAddr;
    /**
     * Taken from the launch intent, with 12345 as the default when the extra is missing.
     */
    private int serverPort;
    private String homePackage;
    /**
     * Surface rotation constant; even values are portrait-like and odd values are landscape-like,
     * which several methods test with % 2.
     */
    private int displayRotation;
    /**
     * Density reported to the server when the session is created.
     */
    private int displayDpi;
    private int displayWidth;
    private int displayHeight;
    /**
     * Session token from the launch intent, falling back to DeviceTokenProvider when it is empty.
     */
    private String token;
    private int screenOrientation;
    /**
     * Every device sensor, in list order; a sensor's remote handle is its index plus one.
     */
    private List<Sensor> sensors;

    /**
     * True between initConnection and destroyConnection; onVideoFrame drops frames and
     * onNetworkError does nothing while it is false.
     */
    boolean connected = false;
    /**
     * Incremented for each new connection; destroyConnection ignores any call that carries a
     * different value.
     */
    int connectionSeq = 0;
    /**
     * Guards handlerThread, which destroyConnection quits and clears under this lock.
     */
    final private Object decoderLock = new Object();
    private HandlerThread handlerThread = null;

    /**
     * Start time of the current connection, used to hold back notification sounds during its first
     * five seconds.
     */
    private long connectStartTime = 0;
    /**
     * Time of the previous status refresh; 0 means there is no previous sample, so no rates are
     * computed on the first refresh.
     */
    private long lastStatsTime = 0;

    // video stream stats.
    private int echoDelayMs = 0;

    /**
     * Cumulative byte counters from the previous refresh; refreshStatus subtracts them from the
     * current totals to get per-interval rates.
     */
    private long prevRxBytes = 0;
    private long prevRxUncompressedBytes = 0;
    private long prevTextureBytes = 0;
    private long prevBufferBytes = 0;
    private long prevVertexBytes = 0;
    private long prevTxBytes = 0;

    // IME
    private int lastKeyboardHeight = 0;
    /**
     * Reports keyboard height and display rotation changes; its listeners are attached in onResume
     * and detached in onPause.
     */
    private KeyboardPopupWindow keyboardWatcher;
    private InputMethodManager inputMethodManager;

    // Multiple remote video decoder execution support
    private final Map<Integer, RemoteDecoderBase> remoteVideoDecoders = new HashMap<>();
    /**
     * Video frames that arrived for a decoder handle before its decoder existed; they are replayed
     * in arrival order with the next frame once the decoder appears.
     */
    private final Map<Integer, List<PendingVideoFrame>> pendingVideoFrames = new HashMap<>();

    /**
     * Remote encoders keyed by handle, created on their first Control message and guarded by
     * locking the map itself.
     */
    private final Map<Integer, RemoteVideoEncoder> remoteVideoEncoders = new HashMap<>();

    // clipboard
    private ClipboardManager clipboardManager;
    /**
     * Last text written to the clipboard from the remote side; onPrimaryClipChanged skips that
     * text so it is not echoed back.
     */
    private String lastClipText = null;

    // raw video support
    private VideoDecoder rawVideoDecoder = null;

    // rx packet QoS stats.
    private float lostRate = 0f;
    /**
     * Round trip reported by onRxPktStatsUpdate, kept apart from echoDelayMs.
     */
    private int rtt2Ms = 0;
    /**
     * Set on the first packet statistics update; until then the status line leaves out loss and
     * Rtt2.
     */
    private boolean hasRxStats = false;

    // Video bitrate switch
    private int bitrateIndex = 0;
    /**
     * Targets cycled by the quality button; switchVideoBitrate moves to the next entry before
     * applying it, so the first press selects 2 Mbps.
     */
    private final int[] bitrateLevels = {
        1000000, // 1.0Mbps
        2000000, // 2.0Mbps
        3000000, // 3.0Mbps
    };

    private SurfaceView surfaceView;
    private TextView statusView;
    private ImeInput imeInput;
    private View navBar;

    /**
     * Lower bound for the initial encoder bitrate, raised to at least 1000000 in createSession;
     * with the default 0 the start rate is 1000000.
     */
    private int minBitrate;
    private boolean showConnectionStatus;
    private SharedPreferences prefs;

    /**
     * Builds the status line from the player frame counter, the echo delay, rate deltas and packet
     * statistics, then stores the current counters for the next call. Rates are delta bytes times
     * 8, divided by the elapsed seconds and by 1024: 64000 bytes over 500 ms gives
     * 64000*8/0.5/1024 = 1000 kbps.
     */
    private void refreshStatus() {
        String rxStats;
        if (videoPlayer != null) {
            rxStats = "Frame rx:" + videoPlayer.getCurrentVideoFrameSeq();
        } else {
            rxStats = "Frame rx:" + 0;
        }

        long currMillis = System.currentTimeMillis();

        // The counters stay 0 unless remote rendering is on, so with a video stream only the frame
        // number and raw decoder bitrate are shown.
        long rxBytes = 0;
        long rxUncompressedBytes = 0;
        long textureBytes = 0;
        long bufferBytes = 0;
        long vertexBytes = 0;
        long txBytes = 0;

        if (remoteRender) {
            rxBytes = session == null ? 0 : session.getGlRenderTotalRxBytes();
            rxUncompressedBytes = session == null ? 0 : session.getGlRenderTotalRxUncompressedBytes();
            textureBytes = session == null ? 0 : session.getGlRenderTotalRxGlDataBytes(0);
            bufferBytes = session == null ? 0 : session.getGlRenderTotalRxGlDataBytes(1);
            vertexBytes = session == null ? 0 : session.getGlRenderTotalRxGlDataBytes(2);

            txBytes = session == null ? 0 : session.getGlRenderTotalTxUncompressedBytes();
        }

        // Skipped on the first call after construction, when there is no earlier sample to diff
        // against.
        if (lastStatsTime != 0) {
            rxStats += "  Rtt:" + echoDelayMs + "ms";

            if (remoteRender) {
                int rxKbps = (int)((rxBytes - prevRxBytes) * 8.0f / ((currMillis - lastStatsTime) / 1000.0f) / 1024.0f);
                rxStats += "  Bitrate:" + rxKbps + "kbps";

                int rxUncompressedKbps = (int)((rxUncompressedBytes - prevRxUncompressedBytes) * 8.0f / ((currMillis - lastStatsTime) / 1000.0f) / 1024.0f);
                // Shows received bytes as a share of uncompressed bytes: 1000 kbps on the wire for
                // 4000 kbps uncompressed shows 25%.
                rxStats += "  Comp:" + (int)(rxKbps / (float)rxUncompressedKbps * 100) + "%";

                int textureKbps = (int)((textureBytes - prevTextureBytes) * 8.0f / ((currMillis - lastStatsTime) / 1000.0f) / 1024.0f);
                int bufferKbps = (int)((bufferBytes - prevBufferBytes) * 8.0f / ((currMillis - lastStatsTime) / 1000.0f) / 1024.0f);
                int vertexKbps = (int)((vertexBytes - prevVertexBytes) * 8.0f / ((currMillis - lastStatsTime) / 1000.0f) / 1024.0f);

                int txKbps = (int)((txBytes - prevTxBytes) * 8.0f / ((currMillis - lastStatsTime) / 1000.0f) / 1024.0f);
                rxStats += "  Tx:" + txKbps + "kbps";

                rxStats += "\n";
                // Each GL data rate is also shown as a share of the uncompressed rate, on a second
                // line.
                rxStats += "Texture:" + textureKbps + "kbps" + " (" + (int)(textureKbps / (float)rxUncompressedKbps * 100) + "%)";
                rxStats += "  Buffer:" + bufferKbps + "kbps" + " (" + (int)(bufferKbps / (float)rxUncompressedKbps * 100) + "%)";
                rxStats += "  Vertex:" + vertexKbps + "kbps" + " (" + (int)(vertexKbps / (float)rxUncompressedKbps * 100) + "%)";
            } else if (rawVideoDecoder != null) {
                // The raw decoder reports bits per second, so dividing by 1000 gives kbps.
                rxStats +=  "  Bitrate:" + rawVideoDecoder.getBitrate() / 1000 + "kbps";
            }
        }

        if (hasRxStats) {
            // lostRate is a fraction, so 0.025 shows as 2% after the int cast.
            rxStats += "  Lost:" + (int)(lostRate * 100) + "%";
            rxStats += "  Rtt2:" + rtt2Ms + "ms";
        }

        // Stored even on the first call, so the next refresh can compute rates over the interval.
        lastStatsTime = currMillis;
        statusView.setText(rxStats);

        prevRxBytes = rxBytes;
        prevRxUncompressedBytes = rxUncompressedBytes;
        prevTextureBytes = textureBytes;
        prevBufferBytes = bufferBytes;
        prevVertexBytes = vertexBytes;
        prevTxBytes = txBytes;
    }

    /**
     * Created while the activity is constructed on the main thread, so everything posted to it,
     * including callbacks from the session, runs there.
     */
    final Handler mHandler = new Handler();

    /**
     * Refreshes the status line every 500 ms; it is started in onResume and removed in onPause.
     */
    private final Runnable mRefreshStatusR = new Runnable() {
        @Override
        public void run() {
            refreshStatus();
            mHandler.postDelayed(mRefreshStatusR, 500);
        }
    };

    /**
     * Sends one generated location per second while mock mode is on and a provider exists;
     * otherwise it returns without rescheduling, which ends the loop.
     */
    private final Runnable mMockLocationR = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "mMockLocationR run");
            if (!mockLocationEnabled || mockLocationProvider == null) {
                return;
            }

            // Each run moves the mock one step and forwards the result, as if a real fix had
            // arrived.
            Location location = mockLocationProvider.nextLocation();
            sendLocation(location);
            mHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Reports the decoded frame count once a second, preferring the raw decoder's count over the
     * player's frame sequence; the trailing arguments are always 0.
     */
    private final Runnable qosRunnable = new Runnable() {
        @Override
        public void run() {
            if (session != null) {
                VideoDecoder decoder = rawVideoDecoder;
                if (decoder != null) {
                    session.sendQosEvent(decoder.getFrameCount(), 0, 0);
                } else if (videoPlayer != null) {
                    session.sendQosEvent(videoPlayer.getCurrentVideoFrameSeq(), 0, 0);
                }
            }
            // Rescheduled whether or not a session exists, so QoS reports resume by themselves
            // once a connection comes up.
            mHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Tracks one incoming document: the transfer handle that must match each chunk, its unique
     * local name, the declared size, the open file stream and the bytes written so far.
     */
    static class DocTransfer {
        public int handle;
        public String name;
        public long size;
        public OutputStream stream;
        /**
         * Must equal the offset of the next chunk; onRemoteDocData ends the session when they
         * differ.
         */
        public long offset;

        /**
         * The mime argument is accepted but not stored; offset starts at zero for a fresh file.
         */
        public DocTransfer(int h, String name, long size, String mime, OutputStream out) {
            offset = 0;
            handle = h;
            this.name = name;
            this.size = size;
            this.stream = out;
        }
    }

    /**
     * Active document downloads keyed by view session id; every access in the callbacks holds this
     * map's lock.
     */
    private final HashMap<Integer, DocTransfer> docSessions = new HashMap<Integer, DocTransfer>();
    /**
     * Makes the docs directory be emptied only once per activity instance, on the first document
     * session.
     */
    private boolean docDirCleaned = false;
    // view session whose doc download has finished
    private int activeDocSessionId = -1;
    /**
     * Created lazily by getProgressDialog and reused for every download.
     */
    private ProgressDialog progressDialog = null;
    private int docProgressMax = 100;
    /**
     * Download progress on a 0..docProgressMax scale; reaching the maximum makes
     * docProgressRunnable dismiss the dialog.
     */
    private int docProgress = 0;

    /**
     * Creates the horizontal, determinate progress dialog on first use and returns the same
     * instance afterwards.
     */
    private ProgressDialog getProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("Downloading remote doc files");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(docProgressMax);
        }
        return progressDialog;
    }

    /**
     * Path of the private docs folder, with a trailing slash so a file name can be appended
     * directly.
     */
    private String getDocsDir() {
        return getFilesDir() + "/docs/";
    }

    /**
     * Polls docProgress every 500 ms: it shows and updates the dialog until progress reaches the
     * maximum, then dismisses it and stops rescheduling.
     */
    private Runnable docProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if (docProgress >= docProgressMax) {
                getProgressDialog().dismiss();
            } else {
                getProgressDialog().show();
                getProgressDialog().setProgress(docProgress);
                mHandler.postDelayed(this, 500);
            }
        }
    };

    /**
     * Posts the toast through mHandler so the call works from any thread that reports a document
     * error.
     */
    private void showToast(final String message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(VideoActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Makes sure the directory exists and deletes the files directly inside it; a failed delete is
     * logged and skipped, and subdirectories with content are left in place.
     */
    private void clearDirectory(String filepath) throws IOException {
        File dir = new File(filepath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            // listFiles returns null on an I/O error, which is treated as nothing to delete.
            if (files == null) {
                return;
            }
            for (File file : files) {
                if (!file.delete()) {
                    Log.w(TAG, "failed to delete file:" + file.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Picks a local file name not used by any transfer still in docSessions, falling back to a
     * name built from the view session id and handle. Clashes get suffixes appended cumulatively:
     * if "a" and "a-1" are both taken, the loop gives "a-1-2".
     */
    private String uniqueDocName(String baseName, int viewSessionId, int handle) {
        if (!TextUtils.isEmpty(baseName)) {
            // keep only the last path segment so a remote name cannot point outside the docs dir
            baseName = new File(baseName).getName();
        }
        if (TextUtils.isEmpty(baseName)) {
            baseName = "remote-" + Integer.toString(viewSessionId) + "-" + Integer.toString(handle);
        }

        // The suffix counter keeps rising across retries, so every appended suffix differs from
        // the ones before it.
        int uniqueIndex = 1;
        while (true) {
            boolean exist = false;
            for (Map.Entry<Integer, DocTransfer> entry : docSessions.entrySet()) {
                if (entry.getValue().name.equals(baseName)) {
                    exist = true;
                    break;
                }
            }
            if (exist) {
                baseName += "-" + uniqueIndex;
                uniqueIndex++;
                continue;
            } else {
                break;
            }
        }

        return baseName;
    }

    /**
     * Closes the stream of one transfer, ignoring close errors, and forgets the transfer; callers
     * hold the docSessions lock.
     */
    private void closeDocStream(int viewSessionId) {
        if (!docSessions.containsKey(viewSessionId)) {
            return;
        }

        DocTransfer doc = docSessions.get(viewSessionId);
        if (doc != null && doc.stream != null) {
            try {
                doc.stream.close();
            } catch (IOException e) {
            }
        }

        docSessions.remove(viewSessionId);
    }

    /**
     * Closes every open document stream under the lock and empties the map; it is called on
     * connection teardown and on destroy.
     */
    private void closeAllDocStreams() {
        synchronized (docSessions) {
            for (Map.Entry<Integer, DocTransfer> entry : docSessions.entrySet()) {
                DocTransfer doc = entry.getValue();
                if (doc != null && doc.stream != null) {
                    try {
                        doc.stream.close();
                    } catch (IOException e) {
                    }
                }
            }
            docSessions.clear();
            // No transfer is left to finish: the progress dialog closes at its next tick.
            docProgress = docProgressMax;
        }
    }

    /**
     * Closes the local file for a view session, tells the server the session ended, canceled or
     * not, and optionally toasts the reason. Callers hold the docSessions lock.
     */
    private void finishDocSession(final ZMCAPlayerController.Session session, int viewSessionId, boolean canceled, String message, boolean showAsToast) {
        Log.i(TAG, "finishDocSessionLocked(docSessionId=" + viewSessionId + ", canceled=" + canceled + ", reason=" + message + ")");
        closeDocStream(viewSessionId);

        if (session != null) {
            session.sendRemoteDocViewSessionEndEvent(viewSessionId, canceled);
        }

        if (!TextUtils.isEmpty(message) && showAsToast) {
            showToast(message);
        }
    }

    /**
     * Steps the encoder to the next bitrate level and sends a new encoder configuration with the
     * same CBR/VBR preference, 30 fps and a peak of twice the target.
     */
    private void switchVideoBitrate() {
        // Without a session (not yet connected, or torn down) there is nothing to switch.
        if (session == null) {
            return;
        }
        // Wraps after the last level, so presses cycle 2, 3, 1, 2 Mbps.
        if (++bitrateIndex >= bitrateLevels.length) {
            bitrateIndex = 0;
        }

        boolean cbrMode = prefs.getBoolean("pref_video_cbr_mode", true);

        SessionParams.VideoStreamEncCfg encCfg = new SessionParams.VideoStreamEncCfg();
        encCfg.bitrateMode = cbrMode ? MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR : MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR;
        encCfg.bitrate = bitrateLevels[bitrateIndex];
        encCfg.maxBitrate = encCfg.bitrate * 2;
        encCfg.fps = 30;
        encCfg.iframeInterval = 3000;
        encCfg.idrInterval = 0;
        session.updateVideoStreamEncCfg(encCfg);
        Toast.makeText(this, "Video bitrate switch to: " + encCfg.bitrate, Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads width and height from a parameter string such as
     * "width=1280;height=720;mime=video/avc", writing them into dimen. A value that is not a
     * number or is negative becomes 0, and keys that are absent leave dimen untouched.
     */
    private void parseDimensions(String params, Point dimen) {
        if (TextUtils.isEmpty(params)) {
            return;
        }

        // Items without exactly one '=' are ignored, so "width" alone or "a=b=c" have no effect.
        String[] parts = params.split(";");
        if (parts != null) {
            for (String item : parts) {
                String[] valuePairs = item.split("=");
                if (valuePairs != null && valuePairs.length == 2) {
                    if ("width".equals(valuePairs[0])) {
                        // Reset first so a number that fails to parse leaves 0 rather than an
                        // earlier value.
                        dimen.x = 0;
                        try {
                            dimen.x = Integer.parseInt(valuePairs[1]);
                        } catch (NumberFormatException e) {
                        }

                        if (dimen.x < 0) {
                            dimen.x = 0;
                        }
                    } else if ("height".equals(valuePairs[0])) {
                        dimen.y = 0;
                        try {
                            dimen.y = Integer.parseInt(valuePairs[1]);
                        } catch (NumberFormatException e) {
                        }
                        if (dimen.y < 0) {
                            dimen.y = 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the value of the first "mime" item, such as "video/avc" from
     * "width=1280;mime=video/avc", or an empty string when there is none.
     */
    private String parseMime(String params) {
        String mime = "";
        if (TextUtils.isEmpty(params)) {
            return mime;
        }

        String[] parts = params.split(";");
        if (parts != null) {
            for (String item : parts) {
                String[] valuePairs = item.split("=");
                if (valuePairs != null && valuePairs.length == 2) {
                    if ("mime".equals(valuePairs[0])) {
                        return valuePairs[1];
                    }
                }
            }
        }

        return mime;
    }

    /**
     * Returns true when the first "isSyncMode" item holds a nonzero integer: "isSyncMode=1" gives
     * true, while "isSyncMode=0", a non-number or a missing item give false.
     */
    private boolean parseSyncMode(String params) {
        boolean syncMode = false;
        int syncModeValue = 0;

        if (TextUtils.isEmpty(params)) {
            return syncMode;
        }

        String[] parts = params.split(";");
        if (parts != null) {
            for (String item : parts) {
                String[] valuePairs = item.split("=");
                if (valuePairs != null && valuePairs.length == 2) {
                    if ("isSyncMode".equals(valuePairs[0])) {
                        try {
                            syncModeValue = Integer.parseInt(valuePairs[1]);
                        } catch (NumberFormatException e) {
                        }
                        // Stops at the first isSyncMode item even if its value failed to parse.
                        break;
                    }
                }
            }
        }

        if (syncModeValue != 0) {
            syncMode = true;
        }

        return syncMode;
    }

    /**
     * Scans the platform codec list for a decoder that lists HEVC and has "qcom" in its
     * lower-cased name; only then does createSession offer video/hevc.
     */
    private static boolean hasHevcQcomDecoder() {
        int numCodecs = MediaCodecList.getCodecCount();

        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (codecInfo == null) {
                continue;
            }

            if (codecInfo.isEncoder()) {
                continue;
            }

            String[] types = codecInfo.getSupportedTypes();
            if (types == null) {
                continue;
            }

            boolean hasHevc = false;
            boolean isQcom = false;

            for (int j = 0; j < types.length; j++) {
                if (types[j] == null) {
                    continue;
                }

                if (types[j].equalsIgnoreCase(android.media.MediaFormat.MIMETYPE_VIDEO_HEVC)) {
                    hasHevc = true;
                    // The name check runs only on an HEVC entry, so a matching codec must both
                    // list HEVC and have the name marker.
                    if (codecInfo.getName() != null && codecInfo.getName().toLowerCase().contains("qcom")) {
                        isQcom = true;
                        break;
                    }
                }
            }

            if (hasHevc && isQcom) {
                return true;
            }
        }

        return false;
    }

    /**
     * Turns preferences, display size, sensors, cameras and codec support into SessionParams and
     * opens the session with this activity as callback. The transport-specific options apply only
     * with the UDP stream transport, and the encoder configuration only when remote rendering is
     * off.
     */
    private void createSession() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean forceDisableDataCache = prefs.getBoolean("pref_force_disable_data_cache", false);
        boolean remoteImeEnabled = prefs.getBoolean("pref_remote_ime", true);
        boolean remoteNetProxyEnabled = prefs.getBoolean("pref_remote_net_proxy", false);
        boolean useUdpstream = prefs.getBoolean("pref_transport_type_udp", true);
        boolean forceDisableGlBufferCache = prefs.getBoolean("pref_force_disable_gl_buffer_data_cache", false);
        boolean enableUIAutomation = prefs.getBoolean("pref_enable_ui_automation", false);
        boolean cbrMode = prefs.getBoolean("pref_video_cbr_mode", true);
        boolean kcpNackMode = prefs.getBoolean("pref_video_stream_kcp_nack_mode", true);
        boolean kcpRsFec = prefs.getBoolean("pref_video_stream_kcp_rs_fec", true);
        boolean kcpPaceSendMode = prefs.getBoolean("pref_video_stream_kcp_pace_send_mode", false);
        boolean kcpJitterBuffer = prefs.getBoolean("pref_video_stream_kcp_enable_jitter_buffer", true);
        boolean kcpPacketLossBasedQos = prefs.getBoolean("pref_enable_kcp_packet_loss_based_qos", false);
        boolean lowDelayMode = prefs.getBoolean("pref_enable_low_delay_mode", false);

        // Extension names are joined with a trailing space each, so they can be appended in any
        // combination.
        String optionalExtensions = "";
        if (forceDisableDataCache) {
            optionalExtensions += "ANDROID_EMU_rgr_force_disable_data_cache ";
        }
        if (forceDisableGlBufferCache) {
            optionalExtensions += "ANDROID_EMU_rgr_force_disable_gl_buffer_data_cache ";
        }

        SessionParams params = new SessionParams();
        params.serverAddr = serverAddr;
        params.serverPort = serverPort;
        params.token = token;
        params.displayWidth = displayWidth;
        params.displayHeight = displayHeight;
        params.displayDpi = displayDpi;
        params.homePackage = homePackage;
        params.optionalGlExtensions = optionalExtensions;
        // getDir creates the private GLCache directory if it does not exist yet.
        params.glDataCacheDir = getDir("GLCache", MODE_PRIVATE).getAbsolutePath();
        params.glDcoThreshold = 256 * 1024;
        params.remoteStorageDir = null;
        params.remoteDnsServers = TextUtils.join(";", new String[]{"114.114.114.114", "8.8.8.8"});
        // 1 selects the udp stream transport, 0 the other one
        params.transportType = useUdpstream ? 1 : 0;

        params.fpsBasedQosParams = new SessionParams.FpsBasedQosParams(300, 1000);
        params.setRemoteRender(remoteRender);
        params.setRemoteIme(remoteImeEnabled);
        params.setRemoteNetProxy(remoteNetProxyEnabled);
        params.setEnableUiAutomation(enableUIAutomation);

        // The stream options below are set only for the UDP transport; with the other transport
        // their preferences are read but not applied.
        if (useUdpstream) {
            params.setEnableVideoStreamKcpNackMode(kcpNackMode);
            params.setEnableVideoStreamKcpRsFec(kcpRsFec);
            params.setEnableVideoStreamKcpPaceSendMode(kcpPaceSendMode);

            // The jitter buffer applies only to a streamed video picture, so it is skipped under
            // remote rendering.
            if (!remoteRender) {
                params.setEnableVideoStreamKcpJitterBuffer(kcpJitterBuffer);
            }

            // Loss-based QoS is enabled only together with NACK mode.
            if (kcpNackMode) {
                params.setEnableKcpPacketLossBasedQos(kcpPacketLossBasedQos);
            }
        }
        params.setEnableLowDelayMode(lowDelayMode);

        // An initial encoder configuration is sent only for streamed video; remote rendering sends
        // GL data instead.
        if (!remoteRender) {
            SessionParams.VideoStreamEncCfg encCfg = new SessionParams.VideoStreamEncCfg();
            encCfg.bitrateMode = cbrMode ? MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR : MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR;
            // Never below 1 Mbps; maxBitrate is twice this, so a 1000000 target allows peaks of
            // 2000000.
            encCfg.bitrate = Math.max(minBitrate, 1000000);
            encCfg.maxBitrate = encCfg.bitrate * 2;
            encCfg.fps = 30;
            encCfg.iframeInterval = 3000;
            encCfg.idrInterval = 0;
            params.initVideoStreamEncCfg = encCfg;
        }

        if (sensors != null && !sensors.isEmpty()) {
            params.sensors = new ArrayList<>();
            for (int i = 0; i < sensors.size(); i++) {
                // Sensor handles are 1-based to match sensorHandles, indexOfSensor and onSensorOp.
                SensorInfo info = SensorInfo.build(sensors.get(i), i + 1);
                params.sensors.add(info);
            }
        } else {
            params.sensors = Collections.emptyList();
        }

        // setup camera lists.
        final int cameraCount = Camera.getNumberOfCameras();
        if (cameraCount > 0) {
            params.cameras = new ArrayList<>();

            // Each camera is opened briefly to read its parameters and released at once; a camera
            // that fails to open or describe itself is left out of the list.
            for (int  i = 0; i < cameraCount; ++i) {
                Camera camera = null;
                Camera.CameraInfo info;
                Camera.Parameters cameraParams;

                try {
                    info = new Camera.CameraInfo();
                    Camera.getCameraInfo(i, info);
                    // Opening fails when the camera is busy or access is denied; the catch then
                    // skips that camera.
                    camera = Camera.open(i);
                    cameraParams = camera.getParameters();
                } catch (Exception e) {
                    Log.w(TAG, "failed to get camera info for camera " + i);
                    if (camera != null) {
                        camera.release();
                    }
                    continue;
                }

                if (camera != null) {
                    camera.release();
                }

                CameraInfo cameraInfo = CameraInfo.build(i, info.facing, info.orientation, cameraParams.flatten());
                params.cameras.add(cameraInfo);
            }
        }

        // setup audio and video codec support.
        List<String> supportAudioMime = new ArrayList<>();
        // Audio MIME types the client can play, in the order they are offered.
        supportAudioMime.add("audio/opus");
        supportAudioMime.add("audio/aac-eld");
        supportAudioMime.add("audio/aac-lc");
        params.supportedAudioMimes = supportAudioMime;

        List<String> supportVideoMime = new ArrayList<>();
        // HEVC is listed ahead of AVC when a matching decoder exists, so AVC is always offered and
        // HEVC only sometimes.
        if (hasHevcQcomDecoder()) {
            supportVideoMime.add("video/hevc");
        }
        supportVideoMime.add("video/avc");
        params.supportedVideoMimes = supportVideoMime;

        // create session to cloud server.
        session = ZMCAPlayerController.getInstance().createSession(params, this);
        // The delay is set only when the jitter buffer was enabled above; it passes 0 and the
        // stored maximum, 30 ms by default.
        if (useUdpstream && !remoteRender && kcpJitterBuffer) {
            int maxDelayMs = prefs.getInt("pref_video_stream_kcp_jitter_buffer_max_delay_ms", 30);
            session.setVideoStreamKcpJitterBufferDelayMs(0, maxDelayMs);
        }
    }

    /**
     * Starts a session for the given logical display size, first tearing down any earlier one
     * unless it uses remote rendering with the same size. With a streamed picture every call
     * rebuilds, because the server encodes at the display size.
     */
    private void initConnection(int width, int height) {
        Log.d(TAG, "initConnection");
        // The remote-render case keeps its session when only the surface changes, since
        // updateDisplay can rebind it.
        if (connected) {
            if (displayWidth == width && displayHeight == height && remoteRender) {
                Log.i(TAG, "connection has been init before, no properties changed, return");
                return;
            } else {
                Log.i(TAG, "connection has been init before, destroy it");
                destroyConnection(connectionSeq);
            }
        }

        // The size is stored before createSession because SessionParams reads these fields.
        displayWidth = width;
        displayHeight = height;
        connected = true;
        // A new sequence number invalidates destroy requests aimed at the previous connection.
        connectionSeq++;
        connectStartTime = System.currentTimeMillis();
        createSession();

        // setup camera proxy.
        cameraProxy = new CameraProxy(this, session, remoteRender);
        // The proxy is built after createSession because it needs the session.
        cameraProxy.setMessageListener(cameraCallback);
    }

    /**
     * Tears down without the error dialog; used by onDestroy, surfaceDestroyed and initConnection.
     */
    void destroyConnection(int seq) {
        destroyConnection(seq, false);
    }

    /**
     * Releases everything tied to the connection: camera, remote decoders and encoders, recorder,
     * sensor and location listeners, players, audio and raw decoders, document streams and the
     * handler thread. The session is destroyed last, after the objects built with it are gone. A
     * stale seq or an already closed connection makes the call do nothing.
     */
    private void destroyConnection(int seq, boolean showNetworkErrDialog) {
        // Stops a destroy queued for an earlier connection from closing the current one.
        if (seq != connectionSeq) {
            Log.w(TAG, "call destroyConnection with seq=" + seq + " not match with current mSeq=" + connectionSeq);
            return;
        }
        if (!connected) {
            Log.i(TAG, "no active session, ignore destroyConnection");
            return;
        }

        Log.i(TAG, "start destroyConnection(showMessage=" + showNetworkErrDialog + ")");

        if (cameraProxy != null) {
            cameraProxy.destroy();
            cameraProxy = null;
        }

        // Each decoder is destroyed under the map lock, so no remote op can fetch it during
        // teardown.
        synchronized (remoteVideoDecoders) {
            if (!remoteVideoDecoders.isEmpty()) {
                for (Map.Entry<Integer, RemoteDecoderBase> entry : remoteVideoDecoders.entrySet()) {
                    RemoteDecoderBase decoder = entry.getValue();
                    if (decoder == null) {
                        Log.w(TAG, "null RemoteVideoDecoder for handle " + entry.getKey());
                        continue;
                    }
                    decoder.destroy();
                }
            }
            remoteVideoDecoders.clear();
        }
        // Queued frames belong to handles of the closing session and would never be replayed.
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

        // Unregistering every sensor at once undoes all activations from onSensorOp.
        sensorManager.unregisterListener(sensorListener);
        locationManager.removeUpdates(locationListener);

        releasePlayer(videoPlayer);
        videoPlayer = null;

        releasePlayer(audioPlayer);
        audioPlayer = null;
        if (audioDecoder != null) {
            audioDecoder.stop();
            audioDecoder = null;
        }
        // A document still on its way can't arrive without the session.
        closeAllDocStreams();

        // Cleared before the raw decoder is released, so onVideoFrame stops pushing frames into
        // it.
        connected = false;

        releaseRawDecoder(rawVideoDecoder);
        rawVideoDecoder = null;

        // Quit under decoderLock, which guards handlerThread.
        synchronized (decoderLock) {
            if (handlerThread != null) {
                handlerThread.quit();
            }
            handlerThread = null;
        }

        // A null session means createSession never ran or the session was already released.
        if (session != null) {
            // With this preference set, the server is asked to use a timeout of 1 before the
            // session is destroyed.
            if (prefs.getBoolean("pref_destroy_docker_immediately", false)) {
                session.updateDockerStateTimeout(1);
            }
            session.destroy();
            session = null;
        }

        // Shown last, after all resources are released; its button closes the activity.
        if (showNetworkErrDialog) {
            showNetworkErrorDialog();
        }

        Log.i(TAG, "end destroyConnection");
    }

    /**
     * Modal, non-cancelable dialog; its only button finishes the activity, so a network failure
     * always ends this screen.
     */
    private void showNetworkErrorDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Network error")
                .setMessage("Problems in remote connection, please re-connect")
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                                dialog.cancel();
                            }
                        }).create().show();
    }

    /**
     * Stops and releases a player, swallowing exceptions from each step so a failed stop still
     * lets release run and teardown continue.
     */
    private void releasePlayer(IjkMediaPlayer player) {
        if (player == null) {
            return;
        }

        try {
            player.stop();
        } catch (Exception e) {
        }

        try {
            player.release();
        } catch (Exception e) {
        }
    }

    /**
     * Null-tolerant wrapper so callers can pass the field directly.
     */
    private void releaseRawDecoder(VideoDecoder decoder) {
        if (decoder == null) {
            return;
        }
        decoder.destroy();
    }

    /**
     * Replaces any current player with a new one tuned for low latency, with hardware decoding,
     * minimal probing and buffering and frame dropping, and plays the URL on the surface.
     */
    private void startVideoPlayer(String url) {
        if (videoPlayer != null) {
            Log.i(TAG, "destroy old player");
            videoPlayer.stop();
            videoPlayer.release();
            videoPlayer = null;
        }
        videoPlayer = new IjkMediaPlayer();
        // Hardware decoding is turned on for every video format.
        videoPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-all-videos", 1);
        videoPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 2048);
        videoPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "flush_packets", 1);

        // The settings from here on favor low latency over smooth playback: no packet buffering
        // and frames may be dropped.
        videoPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0);
        videoPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1);
        videoPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "first-high-water-mark-ms", 0);
        videoPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "next-high-water-mark-ms", 0);
        videoPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "last-high-water-mark-ms", 0);
        videoPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "min-frames", 60);
        videoPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max-buffer-size", 1024 * 1024);
        videoPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "video-pictq-size", 60);

        // decrease demux delay.
        videoPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 0);
        // Fewer probed frames shorten start-up when analysis is skipped.
        videoPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "fpsprobesize", 32);

        // The display is attached before the source, and surfaceCreated attaches it again when a
        // new surface appears.
        videoPlayer.setDisplay(surfaceView.getHolder());
        try {
            videoPlayer.setDataSource(url);
        } catch (IOException e) {
            Log.w(TAG, "failed to set data source:" + e.toString());
            releasePlayer(videoPlayer);
            videoPlayer = null;
            return;
        }

        // start follows prepareAsync at once without waiting for the prepared callback.
        videoPlayer.prepareAsync();
        videoPlayer.start();
    }

    /**
     * Same as startVideoPlayer but for audio only: there is no display and no hardware-decoding
     * option, and the output goes to the music stream.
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

        // decrease demux delay.
        audioPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 0);
        audioPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "fpsprobesize", 32);

        // On a bad URL the new player is released and the field cleared, so
        // onAudioOutputConfigChanged falls back to the frame decoder path.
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
     * Replaces the current audio decoder with one for the given MIME type: Opus plays at 48000 Hz,
     * every other type at 44100 Hz, both stereo 16-bit.
     */
    private void startAudioDecoder(String mime) {
        if (audioDecoder != null) {
            audioDecoder.stop();
            audioDecoder = null;
        }

        if (TextUtils.equals(mime, "audio/opus")) {
            audioDecoder = new OpusAudioPlayer(this, mime, 48000, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        } else {
            audioDecoder = new AudioDecoder(this, mime, 44100, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        }
        audioDecoder.start();
    }

    /**
     * Builds a mono 16-bit recorder at 44100 Hz with five times the minimum buffer size to absorb
     * delays in the encoder loop.
     */
    @SuppressLint("MissingPermission")
    private AudioRecord createAudioRecord() {
        int sampleRateInHz = 44100;
        int channelConfig = AudioFormat.CHANNEL_IN_MONO;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

        // getMinBufferSize returns a negative error code for an unsupported configuration, which
        // would make the buffer size negative too.
        int minBufferSize= AudioRecord.getMinBufferSize(sampleRateInHz,channelConfig,audioFormat);
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, sampleRateInHz, channelConfig, audioFormat, minBufferSize * 5);
        return audioRecord;
    }

    /**
     * Maps the masked action to the one-letter code sent to the server; actions not listed give
     * '\0'.
     */
    private char toMotionActionChar(MotionEvent motionEvent) {
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: return 'd';
            case MotionEvent.ACTION_CANCEL: return 'c';
            case MotionEvent.ACTION_MOVE: return 'm';
            case MotionEvent.ACTION_UP: return 'u';
            case MotionEvent.ACTION_POINTER_DOWN: return 'e';
            case MotionEvent.ACTION_POINTER_UP: return 'v';
            default: return '\0';
        }
    }

    /**
     * Converts a touch into pointer ids and positions scaled to 0..1 of the logical display,
     * undoing the current rotation, and sends it with the action code, the pointer index and the
     * milliseconds since the first down.
     */
    private void sendMotionEvent(MotionEvent motionEvent) {
        if (session == null) {
            return;
        }

        char action = toMotionActionChar(motionEvent);
        int actionIndex = 0;
        // Only pointer down and up carry a pointer index; for other actions it stays 0.
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN || motionEvent.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
            actionIndex = (motionEvent.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        }
        int[] pointerIds = new int[motionEvent.getPointerCount()];
        float[] horizontalScales = new float[motionEvent.getPointerCount()];
        float[] verticalScales = new float[motionEvent.getPointerCount()];

        for (int i = 0; i < motionEvent.getPointerCount(); ++i) {
            pointerIds[i] = motionEvent.getPointerId(i);
            // displayWidth and displayHeight hold the unrotated size, since surfaceChanged swaps
            // them for odd rotations.
            switch (displayRotation) {
                case Surface.ROTATION_0:
                case Surface.ROTATION_180:
                    horizontalScales[i] = motionEvent.getX(i) / displayWidth;
                    verticalScales[i] = motionEvent.getY(i) / displayHeight;
                    break;
                // For a 1080x1920 logical display, a touch at x=960, y=270 gives horizontal
                // (1080-270)/1080 = 0.75 and vertical 960/1920 = 0.5.
                case Surface.ROTATION_90:
                    horizontalScales[i] = (displayWidth - motionEvent.getY(i)) / displayWidth;
                    verticalScales[i] = motionEvent.getX(i) / displayHeight;
                    break;
                case Surface.ROTATION_270:
                    horizontalScales[i] = motionEvent.getY(i) / displayWidth;
                    verticalScales[i] = (displayHeight - motionEvent.getX(i)) / displayHeight;
                    break;
            }
        }
        // The duration is measured from the gesture's first down, so every event of one gesture
        // shares the same base.
        session.sendMotionEvent(action, actionIndex, pointerIds, horizontalScales, verticalScales, (int) (motionEvent.getEventTime() - motionEvent.getDownTime()));
    }

    /**
     * Sends one key action; the session null check makes calls before connecting or after teardown
     * do nothing.
     */
    private void sendKeyEvent(int action, int keyCode) {
        if (session == null) {
            return;
        }

        session.sendKeyEvent(action, keyCode);
    }

    /**
     * Sends a reading tagged with the sensor's 1-based handle, its type, accuracy, timestamp and
     * values.
     */
    private void sendSensorEvent(SensorEvent sensorEvent) {
        if (session == null) {
            return;
        }

        session.sendSensorEvent(indexOfSensor(sensorEvent.sensor), sensorEvent.sensor.getType(), sensorEvent.accuracy, sensorEvent.timestamp, sensorEvent.values);
    }

    /**
     * Sends provider, coordinates, accuracy, wall-clock time and elapsed-realtime nanoseconds for
     * one location.
     */
    private void sendLocation(Location location) {
        if (session == null) {
            return;
        }

        session.sendLocationEvent(location.getProvider(),
                location.getLatitude(),
                location.getLongitude(),
                location.getAccuracy(),
                location.getTime(),
                location.getElapsedRealtimeNanos());
    }

    /**
     * Sends an IME event; types used here are 0 for keyboard height, 1 for a delete key, 2 for an
     * editor action and 3 for committed code points.
     */
    private void sendImeEvent(int type, int[] params) {
        if (session == null) {
            return;
        }
        session.sendImeEvent(type, params);
    }

    /**
     * Finds a sensor's 1-based handle by identity in the sensors list; -1 means no list or no
     * match.
     */
    private int indexOfSensor(Sensor sensor) {
        int index = -1;

        if (sensors == null) {
            return index;
        }

        for (int i = 0; i < sensors.size(); ++i) {
            if (sensors.get(i) == sensor) {
                index = i + 1;
                break;
            }
        }

        return index;
    }

    /**
     * Sampling settings for one sensor handle; the sensor and active arguments are not stored.
     */
    static class SensorConfig {
        public SensorConfig(Sensor sensor, boolean active, int samplingPeriodUs, int maxLatencyUs) {
            this.samplingPeriodUs = samplingPeriodUs;
            this.maxLatencyUs = maxLatencyUs;
        }

        int samplingPeriodUs;
        int maxLatencyUs;
    }

    /**
     * Per-handle sampling settings, all 0 until onSensorOp receives a batch request for that
     * handle.
     */
    private final HashMap<Integer, SensorConfig> sensorHandles = new HashMap<>();

    /**
     * Forwards every touch on the surface and consumes it, so the view does no local touch
     * handling.
     */
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Log.i(TAG, "touch event:" + event.toString());
            // A copy of the event is sent rather than the one the framework passes in.
            MotionEvent touchEvent = MotionEvent.obtain(event);
            sendMotionEvent(touchEvent);
            return true;
        }
    };

    /**
     * Back and home send a full down/up pair each; the quality button cycles the bitrate.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_back) {
                sendKeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                sendKeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
            } else if (id == R.id.btn_home) {
                sendKeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME);
                sendKeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME);
            } else if (id == R.id.btn_video_quality) {
                switchVideoBitrate();
            } else {
                Log.w(TAG, "unknown click");
            }
        }
    };

    /**
     * Registered per sensor by onSensorOp; every reading is forwarded unchanged.
     */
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

    /**
     * Receives fused-provider updates requested by onLocationUpdateOp; in mock mode the first fix
     * only seeds the mock provider.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.i(TAG, "onLocationChanged:" + location.toString());
            // With mock mode off each real fix is forwarded as it arrives.
            if (!mockLocationEnabled) {
                sendLocation(location);
            } else {
                // Later real fixes are ignored once the mock exists; the mock loop is restarted so
                // only one instance is scheduled.
                if (mockLocationProvider == null) {
                    mockLocationProvider = new SimpleLocationMock(location);
                    mHandler.removeCallbacks(mMockLocationR);
                    mHandler.post(mMockLocationR);
                }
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



    /**
     * Tells the session about network changes.
     */
    private class ConnectivityReceiver extends BroadcastReceiver {

        final VideoActivity owner = VideoActivity.this;

        @Override
        public void onReceive(Context context, Intent intent) {
            // The network info is read, but the code below depends only on the session, not on the
            // connection type.
            NetworkInfo info = ((ConnectivityManager)owner.getSystemService(Context.CONNECTIVITY_SERVICE))
                    .getActiveNetworkInfo();
            if (info != null && info.isAvailable()) {
                info.getType();
            }

            // Registering for this broadcast delivers the current state at once; that first sticky
            // delivery is not a change and is skipped.
            if (isInitialStickyBroadcast()) {
                return;
            }

            if (owner.session != null) {
                owner.session.noteNetworkChanged();
            }
        }
    }

    private final ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();

    // IME support.
    private class ImeListener implements InputFilter, ImeInput.KeyActionListener {
        /**
         * Turns local IME activity into remote IME events: typed text is captured by the input
         * filter, and delete and editor actions by the key listener.
         */
        final VideoActivity owner = VideoActivity.this;

        @Override
        public boolean onKeyEvent(int keyCode, KeyEvent event) {
            // Only the key-down of delete is sent; returning false leaves the event to normal
            // handling.
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                Log.v(TAG, "ImeListener: keyCode " + keyCode + ", event " + event);
                owner.sendImeEvent(1, new int[] {500});
            }
            return false;
        }

        @Override
        public boolean onEditorAction(int editorAction) {
            // Actions outside 0..254 are dropped; valid ones are sent masked to one byte.
            if (editorAction < 0 || editorAction >= 255) {
                return false;
            }

            Log.v(TAG, "ImeListener: editorAction " + editorAction);
            owner.sendImeEvent(2, new int[] {editorAction&0xFF});

            return false;
        }

        /**
         * Sends whatever text the keyboard commits as Unicode code points and replaces it with
         * nothing, so the local field stays empty and all text lives on the remote side.
         */
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // An empty source, as when the local field deletes, sends nothing; deletion reaches
            // the remote side through onKeyEvent.
            if (source.length() <= 0) {
                return "";
            }

            CharSequence subString = source.subSequence(start, end);

            // Walks by code point so surrogate pairs stay whole: "a😀" gives [97, 128512] rather
            // than three chars.
            int[] codePoints = {};
            int offset = 0;
            while (offset < subString.length()) {
                int codePoint = Character.codePointAt(subString, offset);
                offset += Character.charCount(codePoint);
                codePoints = appendCodePoint(codePoints, codePoint);
            }

            Log.v(TAG, "ImeListener: filter: text\"" + subString + "\", len " + (end - start) +
                    ", codePoints " + Arrays.toString(codePoints));
            owner.sendImeEvent(3, codePoints);

            // Returning "" drops the text from the local field.
            return "";
        }

        // returns a copy of the array with one more element appended
        int[] appendCodePoint(final int[] array, final int e) {
            final int[] ret = Arrays.copyOf(array, array.length + 1);
            ret[ret.length - 1] = e;
            return ret;
        }
    }

    private final ImeListener imeListener = new ImeListener();

    /**
     * Sets up the window, the views and the listeners, reads launch extras and preferences, and
     * collects system services. No connection is made here; surfaceChanged starts it once the
     * surface has a size.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the screen on for the whole session, since input arrives from the remote side
        // rather than from local activity.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ImmersiveMode.enableImmersive(this);

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Rotation at creation; onDisplayRotationChanged compares later values with it.
        displayRotation = display.getRotation();
        displayDpi = metrics.densityDpi;
        Log.d(TAG, "displayRotation=" + displayRotation + ", "
                + "displayWidth=" + metrics.widthPixels + ", "
                + "displayHeight=" + metrics.heightPixels + ", "
                + "displayDensityDpi=" + displayDpi);

        setContentView(R.layout.activity_video);
        surfaceView = findViewById(R.id.surface);
        surfaceView.getHolder().addCallback(this);
        statusView = findViewById(R.id.status);
        imeInput = findViewById(R.id.ime_input);
        imeInput.setVisibility(View.INVISIBLE);
        navBar = findViewById(R.id.nav_bar);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The view is not laid out yet during onCreate, so these are normally 0 until
        // surfaceChanged supplies the real size.
        displayWidth = surfaceView.getWidth();
        displayHeight = surfaceView.getHeight();

        serverAddr = getIntent().getStringExtra("server_addr");
        serverPort = getIntent().getIntExtra("server_port", 12345);
        homePackage = getIntent().getStringExtra("home_package");
        token = getIntent().getStringExtra("session_token");
        // An empty or missing token extra falls back to the device token.
        if (TextUtils.isEmpty(token)) {
            token = DeviceTokenProvider.getToken(this);
        }
        // Applied at once so the first surface already has the requested orientation.
        screenOrientation = getIntent().getIntExtra("screen_orientation",
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        setRequestedOrientation(screenOrientation);

        surfaceView.setOnTouchListener(touchListener);

        findViewById(R.id.btn_back).setOnClickListener(clickListener);
        findViewById(R.id.btn_home).setOnClickListener(clickListener);
        findViewById(R.id.btn_video_quality).setOnClickListener(clickListener);

        sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        // The sensor list is read once; its order fixes the 1-based handles used for the whole
        // session.
        sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
        if (sensors != null) {
            // Each handle starts with 0 sampling period and latency until a batch request arrives.
            for (int i = 0; i < sensors.size(); i += 1) {
                sensorHandles.put(i + 1, new SensorConfig(sensors.get(i), false, 0, 0));
            }
        }
        locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        // Read once here, so changing the preference affects only new activity instances.
        mockLocationEnabled = prefs.getBoolean("pref_mock_location", false);
        Log.i(TAG, "mMockLocation=" + mockLocationEnabled);

        showConnectionStatus = prefs.getBoolean("pref_show_connection_status", true);
        statusView.setVisibility(showConnectionStatus ? View.VISIBLE : View.INVISIBLE);

        // Also read once; createSession, initConnection and the surface callbacks branch on it.
        remoteRender = prefs.getBoolean("pref_remote_render", false);

        inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        keyboardWatcher = new KeyboardPopupWindow(this);
        // Deferred with post so the watcher popup is shown after the layout is attached to a
        // window.
        findViewById(R.id.container).post(new Runnable() {
            @Override
            public void run() {
                keyboardWatcher.show();
            }
        });

        // The filter and the key listener are the same object, so text, delete and editor actions
        // all go to one place.
        imeInput.setFilters(new InputFilter[] {imeListener});
        imeInput.setKeyActionListener(imeListener);

        // The listener is removed in onDestroy.
        clipboardManager = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        if (clipboardManager != null) {
            clipboardManager.addPrimaryClipChangedListener(this);
        }

        // register network status change event listener.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Tells the remote side the client woke up, starts the periodic status, mock location and QoS
     * loops, and reattaches the keyboard listeners. A finished document session is also closed
     * without a toast here.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Sent before the loops start; with no session yet these are ignored.
        sendKeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_WAKEUP);
        sendKeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_WAKEUP);

        // Each loop reschedules itself until onPause removes it.
        mHandler.post(mRefreshStatusR);
        mHandler.post(mMockLocationR);
        mHandler.post(qosRunnable);

        keyboardWatcher.setStateListener(this);
        keyboardWatcher.setRotationListener(this);

        // The document session whose download completed is ended as not canceled, and the marker
        // is reset to -1.
        if (activeDocSessionId != -1) {
            synchronized (docSessions) {
                finishDocSession(session, activeDocSessionId, false, "doc view activity finished", false);
                activeDocSessionId = -1;
            }
        }
    }

    /**
     * Mirrors onResume: it detaches the keyboard listeners, stops the loops and sends sleep key
     * events.
     */
    @Override
    public void onPause() {
        super.onPause();

        keyboardWatcher.setStateListener(null);
        keyboardWatcher.setRotationListener(null);

        mHandler.removeCallbacks(mRefreshStatusR);
        mHandler.removeCallbacks(mMockLocationR);
        mHandler.removeCallbacks(qosRunnable);

        // The session stays open while paused; only a sleep key pair is sent.
        sendKeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SLEEP);
        sendKeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SLEEP);

        // While a completed document session is pending, the surface buffer is pinned to the
        // logical display size.
        if (activeDocSessionId != -1) {
            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            surfaceHolder.setFixedSize(displayWidth, displayHeight);
        }
    }

    /**
     * Tears down the connection and releases listeners, document streams, the progress dialog and
     * the broadcast receiver.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing the current sequence makes this act on the live connection, if there is one.
        destroyConnection(connectionSeq);

        keyboardWatcher.dismissAndClear();

        if (clipboardManager != null) {
            clipboardManager.removePrimaryClipChangedListener(this);
        }

        // Safe to repeat after destroyConnection: with an empty map it only resets progress.
        closeAllDocStreams();
        mHandler.removeCallbacks(docProgressRunnable);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        unregisterReceiver(connectivityReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * With remote rendering the session is rebound with the new rotation and key 501 is sent as a
     * down/up pair; with a streamed picture the activity is recreated so a new connection uses the
     * new size.
     */
    @Override
    public void onDisplayRotationChanged(int rotation) {
        if (displayRotation == rotation) {
            return;
        }

        // Without a session remote rendering ignores the change and displayRotation keeps its old
        // value.
        if (remoteRender) {
            if (session != null) {
                displayRotation = rotation;
                session.updateDisplay(surfaceView.getHolder().getSurface(), displayRotation, 0);
                sendKeyEvent(KeyEvent.ACTION_DOWN, 501);
                sendKeyEvent(KeyEvent.ACTION_UP, 501);
            }
        } else if (rotation != displayRotation) {
            // Recreating runs onDestroy and onCreate, so the connection is rebuilt at the new
            // orientation.
            recreate();
        }
    }

    /**
     * Reports the keyboard height to the remote side, minus the navigation bar height in even
     * rotations, clamped at 0, with the display height; repeated heights are not sent.
     */
    @Override
    public void onKeyboardStateChanged(int visibleHeight, int orientation) {
        // In odd rotations the bar is not counted, so the full visible height is sent.
        int navBarHeight = displayRotation % 2 == 1 ? 0 :
            navBar.getVisibility() == View.VISIBLE ? navBar.getHeight() : 0;
        Log.v(TAG, "onKeyboardHeightChanged: orientation " + orientation +
            ", height " + visibleHeight + ", navBarHeight " + navBarHeight +
            ", lastHeight " + lastKeyboardHeight);
        if (visibleHeight == lastKeyboardHeight) {
            return;
        }
        lastKeyboardHeight = visibleHeight;
        // Example: height 900 with a 120 px bar sends [780, displayHeight]; a height below the bar
        // sends 0.
        sendImeEvent(0,
                new int[] {Math.max(visibleHeight - navBarHeight, 0), displayHeight});
    }

    /**
     * A streamed player gets the holder again here, because a surface recreated after
     * surfaceDestroyed is new.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surface created");
        if (!remoteRender && videoPlayer != null) {
            videoPlayer.setDisplay(surfaceView.getHolder());
        }
    }

    /**
     * Starts or reuses the connection for the new size, then binds the surface for remote
     * rendering.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(TAG, String.format("surface changed, %dx%d ==> %dx%d", displayWidth, displayHeight, width, height));
        // Odd rotations swap the arguments, so a 1920x1080 landscape surface opens a 1080x1920
        // logical display.
        if (displayRotation % 2 == 1) {
            initConnection(height, width);
        } else {
            initConnection(width, height);
        }
        // The surface is bound after initConnection, which may have made a new session.
        if (remoteRender && session != null) {
            session.updateDisplay(holder.getSurface(), displayRotation, 0);
        }
    }

    /**
     * Releases surface consumers; with remote rendering it only detaches the surface, while a
     * streamed picture also closes the whole connection.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surface destroyed");
        releasePlayer(videoPlayer);
        videoPlayer = null;

        releaseRawDecoder(rawVideoDecoder);
        rawVideoDecoder = null;

        // detach surface.
        if (remoteRender && session != null) {
            // A null surface tells the session to stop drawing; surfaceChanged binds the next
            // surface.
            session.updateDisplay(null, 0, 0);
        }

        // A streamed connection depends on this surface and is rebuilt by the next surfaceChanged.
        if (!remoteRender && session != null) {
            destroyConnection(connectionSeq);
        }
    }

    /**
     * Sends new local clipboard text or a non-content URI to the remote side, except text the
     * remote side just placed there.
     */
    @Override
    public void onPrimaryClipChanged() {
        Log.d(TAG, "clipboard content changed");

        ClipData clipData = clipboardManager.getPrimaryClip();
        if (clipData == null) {
            return;
        }

        // Only the first item of the clip is considered.
        ClipData.Item item = clipData.getItemAt(0);
        if (item == null) {
            return;
        }

        // supports text and non-content uris only
        String data = null;
        if (item.getText() != null) {
            data = item.getText().toString();
        } else if (item.getUri() != null && !"content".equals(item.getUri().getScheme())) {
            data = item.getUri().toString();
        }

        // The clip is read before this check, so nothing is sent while disconnected.
        if (session == null) {
            return;
        }

        // The lastClipText check stops a loop where text set by onSimpleClipDataOp comes back
        // through this listener and is sent again.
        if (!TextUtils.isEmpty(data) && !data.equals(lastClipText)) {
            session.sendSimpleClipDataEvent(data);
        }
    }

    // ZMCAPlayerController.Session.Callback interfaces.

    @Override
    public Object onSessionConnected(int localAddrNetwork, String failReason) {
        // Logs only; the connection result does not change any state here.
        Log.d(TAG, "onSessionConnected: flags " + Integer.toHexString(localAddrNetwork) + ", "
            + "msg=" + failReason);
        return null;
    }

    /**
     * The frame callbacks only log; the picture reaches the surface through the player, the
     * decoders or updateDisplay.
     */
    @Override
    public Object onSessionFrame(int width, int height, byte[] frame) {
        Log.d(TAG, "sessionFrame: " + width + "x" + height + ", frame.length " + frame.length);
        return null;
    }

    @Override
    public Object onSessionFrame(int width, int height, int texture) {
        Log.d(TAG, "sessionFrame: " + width + "x" + height + ", texture " + texture);
        return null;
    }

    /**
     * Stored for the next status refresh, which shows it as Rtt.
     */
    @Override
    public Object onEchoDelay(int ms) {
        echoDelayMs = ms;
        return null;
    }

    /**
     * Handles sensor requests for a 1-based handle: opCode 1 registers or unregisters the listener
     * for that sensor, and opCode 2 stores sampling settings for later registrations. Other codes
     * are ignored.
     */
    @Override
    public Object onSensorOp(int opCode, int handle, int arg, int arg2) {
        if (opCode == 1) {
            boolean enable = arg != 0;
            Log.i(TAG, "activateSensor(handle=" + handle + ", enabled=" + arg + ")");

            SensorConfig config = sensorHandles.get(handle);
            // The handle must index into the sensors list and have a stored config; otherwise only
            // a warning is logged.
            if (handle > 0 && handle <= sensors.size() && config != null) {
                Sensor sensor = sensors.get(handle - 1);
                if (enable) {
                    // Registration uses the settings from the latest batch request, or 0/0 if none
                    // arrived.
                    sensorManager.registerListener(sensorListener, sensor, config.samplingPeriodUs, config.maxLatencyUs);
                } else {
                    sensorManager.unregisterListener(sensorListener, sensor);
                }
            } else {
                Log.w(TAG, "invalid sensor handle:" + handle);
            }
        } else if (opCode == 2) {
            // The incoming values are nanoseconds and are divided by 1000: 20000000 ns becomes
            // 20000 us.
            int sensorSamplingPeriodUs = arg;
            int maxReportLatencyUs = arg2;

            Log.i(TAG, "batchSensor(handle=" + handle + ", sampling_period_ns=" + sensorSamplingPeriodUs + ", max_report_latency_ns=" + maxReportLatencyUs);
            SensorConfig config = sensorHandles.get(handle);
            if (handle > 0 && handle <= sensors.size() && config != null) {
                // Only stored here; an already registered sensor keeps its old rate until it is
                // activated again.
                config.samplingPeriodUs = sensorSamplingPeriodUs / 1000;
                config.maxLatencyUs = maxReportLatencyUs / 1000;
            } else {
                Log.w(TAG, "invalid sensor handle:" + handle);
            }
        }

        return null;
    }

    /**
     * Turns location reporting on or off; in mock mode enabling also starts the one-per-second
     * mock loop from the last known fused location, or from a fixed GPS location when there is
     * none.
     */
    @SuppressLint("MissingPermission")
    @Override
    public Object onLocationUpdateOp(boolean disable, long updateIntervalMs) {
        // Disabling clears the mock and removes its loop, so a later enable starts a fresh mock.
        if (disable) {
            Log.i(TAG, "disable location listener");
            if (mockLocationEnabled) {
                mockLocationProvider = null;
                mHandler.removeCallbacks(mMockLocationR);
            }
            locationManager.removeUpdates(locationListener);
        } else {
            Log.i(TAG, "request location update, interval=" + updateIntervalMs + "ms");
            // An existing mock is kept across repeated enable requests.
            if (mockLocationEnabled) {
                if (mockLocationProvider == null) {
                    Location lastLocation = null;
                    try {
                        lastLocation = locationManager.getLastKnownLocation(LocationManager.FUSED_PROVIDER);
                    } catch (SecurityException e) {
                        Log.w(TAG, "failed to requestLocationUpdates:" + e.toString());
                    }

                    Log.i(TAG, "last location=" + (lastLocation == null ? "null" : lastLocation.toString()));
                    // A fixed fallback position is used when the device has no last known fix.
                    if (lastLocation == null) {
                        lastLocation = new Location(LocationManager.GPS_PROVIDER);
                        lastLocation.setLatitude(31.239688873291016);
                        lastLocation.setLongitude(121.49756622314453);
                    }

                    mockLocationProvider = new SimpleLocationMock(lastLocation);
                    mHandler.removeCallbacks(mMockLocationR);
                    mHandler.post(mMockLocationR);
                }
            }
            // Real updates are requested in mock mode too; locationListener then only uses them to
            // seed a missing mock.
            try {
                locationManager.requestLocationUpdates(LocationManager.FUSED_PROVIDER, updateIntervalMs, 0, locationListener, Looper.getMainLooper());
            } catch (SecurityException e) {
                Log.w(TAG, "failed to requestLocationUpdates:" + e.toString());
            }
        }

        return null;
    }

    /**
     * Posts or cancels local notifications mirroring the remote app's; each entry is a JSON object
     * needing "key" and "tick", with optional "title" and "text". op 1 cancels by key and every
     * other op posts.
     */
    @Override
    public Object onPackageNotificationOp(String pkg, int count, int op, String[] notificationEvents) {
        Log.i(TAG, "notification update pkg=" + pkg + ", count=" + count + ", opCode=" + op + ", notifications=" + Arrays.toString(notificationEvents));

        // A zero count is rejected before the notification service is fetched.
        if (count == 0) {
            Log.e(TAG, "Invalid notification count: " + count);
            return null;
        }

        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < count; ++i) {
            String key;
            String title;
            String text;
            String ticker;
            try {
                // A missing "key" or "tick" throws, and that entry is skipped.
                JSONObject notification = new JSONObject(notificationEvents[i]);
                key = notification.getString("key");
                title = notification.optString("title", null);
                text = notification.optString("text", null);
                ticker = notification.getString("tick");
            } catch (Exception e) {
                Log.e(TAG, "Parse notification " + notificationEvents[i] + " failed !", e);
                continue;
            }

            if (TextUtils.isEmpty(key)) {
                continue;
            }

            // A missing title falls back to a label with the package name, and missing text falls
            // back to the ticker.
            if (title == null) {
                title = "docker app: " + pkg;
            }
            if (text == null) {
                text = ticker;
            }

            // Notifications are identified by the key tag and a fixed id, so posting the same key
            // again replaces the earlier one.
            if (op == 1) {
                notificationManager.cancel(key, 1193046);
            } else {
                Notification.Builder builder = new Notification.Builder(VideoActivity.this)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setTicker(ticker)
                        .setPriority(Notification.PRIORITY_DEFAULT)
                        .setAutoCancel(false);

                // play the default sound only once the connection has been up for 5 seconds
                if (System.currentTimeMillis() - connectStartTime > 5000) {
                    builder.setDefaults(Notification.DEFAULT_SOUND);
                }

                notificationManager.notify(key, 1193046, builder.build());
            }
        }

        return null;
    }

    /**
     * Starts or stops microphone capture; repeated enable or disable requests only log a warning.
     */
    @Override
    public Object onAudioRecordOp(boolean enabled) {
        // Encoded frames come back through audioFrameCallback, which sends them to the session.
        if (enabled) {
            if (audioRecorder != null) {
                Log.w(TAG, "enable audio record while already enabled");
                return null;
            }

            Log.i(TAG, "start audio record");
            audioRecorder = new AudioEncoder(this, createAudioRecord(), audioFrameCallback);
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

    /**
     * Hands camera requests to the proxy, which answers through cameraCallback.
     */
    @Override
    public Object onCameraOp(int opCode, int cameraHandle, String args) {
        // The proxy is gone once the connection has been destroyed.
        if (cameraProxy != null) {
            cameraProxy.handleRemoteMessage(opCode, cameraHandle, args);
        }
        return null;
    }

    /**
     * Shows or hides the local input field and soft keyboard on the main thread, as the remote
     * side asks; the text length is only logged.
     */
    @Override
    public Object onImeShowOp(final int show, final int type, final int flags, int curTextLength) {
        Log.d(TAG, "onImeShowOp: show " + show + ", type 0x" + Integer.toHexString(type) +
                ", flags 0x" + Integer.toHexString(flags) + ", curTextLen " + curTextLength);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (show != 0) {
                    imeInput.setVisibility(View.VISIBLE);
                    // A nonzero remote input type is used with suggestions turned off; 0 selects
                    // multi-line plain text.
                    if (type != 0) {
                        imeInput.setInputType(type | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    } else {
                        imeInput.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE
                                | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    }
                    int imeFlags = flags;
                    // In landscape the full-screen extract editor is turned off, so the remote
                    // picture stays visible.
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        imeFlags |= EditorInfo.IME_FLAG_NO_EXTRACT_UI;
                    }
                    imeInput.setImeOptions(imeFlags);
                    inputMethodManager.showSoftInput(imeInput, 0);
                } else {
                    // Resetting the last height lets the next show report its height even if it
                    // matches the old one.
                    lastKeyboardHeight = 0;
                    inputMethodManager.hideSoftInputFromWindow(imeInput.getWindowToken(), 0);
                    imeInput.setVisibility(View.INVISIBLE);
                }
            }
        };
        mHandler.post(r);
        return null;
    }

    /**
     * Passes pushed audio frames to the current decoder; frames arriving before
     * onAudioOutputConfigChanged has created one are dropped.
     */
    @Override
    public Object onAudioFrame(byte[] frame, boolean endOfFrame) {
        if (audioDecoder == null) {
            Log.w(TAG, "no mAudioDecoder, drop audio frame data");
            return null;
        }

        audioDecoder.queueFrame(frame, endOfFrame);
        return null;
    }

    /**
     * The callbacks from here to onAppMessageReport only log.
     */
    @Override
    public Object onAudioDeviceRoute(int device) {
        Log.d(TAG, "onAudioDeviceRoute: devices " + Integer.toHexString(device));
        return null;
    }

    @Override
    public Object onAppMessageReport(final String pkg,  final String msgType, final String extraInfo) {
        Log.d(TAG, "onAppMessageReport: pkg=" + pkg + ", msgTitle=" + msgType + ", msgContent=" + extraInfo);
        return null;
    }


    /**
     * Starts a local activity for a remote request: insert actions get data/type plus contact
     * extras parsed from JSON, sms and smsto view/sendto get message extras, and other actions are
     * started only with both action and data. Every intent runs in a new task, and a missing
     * target is only logged.
     */
    @Override
    public Object onStartActivityUri(String action, String data, String type, String extraInfo) {
        Log.i(TAG, "onStartActivityUri(action=" + action + ", uri=" + data
                + ", type=" + type + ", extraArgs=" + extraInfo + ")");
        // The scheme decides below whether a view or sendto request gets SMS handling.
        String scheme = null;
        if (!TextUtils.isEmpty(data)) {
            Uri uri = Uri.parse(data);
            scheme = uri.getScheme();
        }

        Intent intent = null;
        // Data and type are set together when both are given, since setting one alone clears the
        // other.
        if (Intent.ACTION_INSERT.equals(action) || Intent.ACTION_INSERT_OR_EDIT.equals(action)) {
            intent = new Intent(action);
            if (!TextUtils.isEmpty(data) && !TextUtils.isEmpty(type)) {
                intent.setDataAndType(Uri.parse(data), type);
            } else if (!TextUtils.isEmpty(data)) {
                intent.setData(Uri.parse(data));
            } else if (!TextUtils.isEmpty(type)) {
                intent.setType(type);
            }
            // Only the phone, name and data keys are copied from the JSON; other keys are ignored.
            Bundle extras = new Bundle();
            if (!TextUtils.isEmpty(extraInfo)) {
                JSONObject json = null;
                try {
                    json = new JSONObject(extraInfo);
                } catch (JSONException e) {
                    Log.w(TAG, "failed to create JSONObject from string:" + extraInfo + " :" + e.toString());
                }

                if (json != null) {
                    try {
                        // A JSON error anywhere in this block stops the remaining copying, but the
                        // extras set so far are kept.
                        if (json.has(ContactsContract.Intents.Insert.PHONE)) {
                            extras.putString(ContactsContract.Intents.Insert.PHONE, json.getString(ContactsContract.Intents.Insert.PHONE));
                        }
                        if (json.has(ContactsContract.Intents.Insert.NAME)) {
                            extras.putString(ContactsContract.Intents.Insert.NAME, json.getString(ContactsContract.Intents.Insert.NAME));
                        }
                        if (json.has(ContactsContract.Intents.Insert.DATA)) {
                            JSONArray dataArray = json.getJSONArray(ContactsContract.Intents.Insert.DATA);
                            if (dataArray != null) {
                                ArrayList<ContentValues> contentValues = new ArrayList<>();

                                // Each entry becomes one ContentValues with up to four known
                                // columns taken from its "mValues" object; entries without it add
                                // an empty set.
                                for (int i = 0; i< dataArray.length(); ++i) {
                                    JSONObject item = dataArray.getJSONObject(i);

                                    ContentValues values = new ContentValues();
                                    if (item != null && item.has("mValues")) {
                                        JSONObject valuesObject = item.getJSONObject("mValues");
                                        if (valuesObject.has("data1")) {
                                            values.put("data1", valuesObject.getString("data1"));
                                        }
                                        if (valuesObject.has("data2")) {
                                            values.put("data2", valuesObject.getInt("data2"));
                                        }
                                        if (valuesObject.has("mimetype")) {
                                            values.put("mimetype", valuesObject.getString("mimetype"));
                                        }
                                        if (valuesObject.has("data4")) {
                                            values.put("data4", valuesObject.getString("data4"));
                                        }
                                    }

                                    contentValues.add(values);
                                }

                                extras.putParcelableArrayList(ContactsContract.Intents.Insert.DATA, contentValues);
                            }
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "failed to parse JSON args:" + e.toString());
                    }
                }
            }
            intent.putExtras(extras);
        } else if (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_SENDTO.equals(action)) {
            // Each SMS extra is read in its own try, so one bad value does not drop the others.
            if ("sms".equals(scheme) || "smsto".equals(scheme)) {
                intent = new Intent(action);
                if (!TextUtils.isEmpty(data) && !TextUtils.isEmpty(type)) {
                    intent.setDataAndType(Uri.parse(data), type);
                } else if (!TextUtils.isEmpty(data)) {
                    intent.setData(Uri.parse(data));
                } else if (!TextUtils.isEmpty(type)) {
                    intent.setType(type);
                }
                Bundle extras = new Bundle();
                if (!TextUtils.isEmpty(extraInfo)) {
                    JSONObject json = null;
                    try {
                        json = new JSONObject(extraInfo);
                    } catch (JSONException e) {
                        Log.w(TAG, "failed to create JSONObject from string:" + extraInfo + " :" + e.toString());
                    }

                    if (json != null) {
                        // Only these four string keys are copied.
                        String[] strExtras = {"address", "sms_body", Intent.EXTRA_TEXT, Intent.EXTRA_EMAIL};
                        for (String extra : strExtras) {
                            try {
                                if (json.has(extra)) {
                                    extras.putString(extra, json.getString(extra));
                                }
                            } catch (JSONException e) {
                                Log.e(TAG, "failed to parse JSON args:" + e.toString());
                            }
                        }
                    }
                }
                intent.putExtras(extras);
            } else {
                // Non-SMS view and sendto requests carry no extras and need both action and data.
                if (!TextUtils.isEmpty(action) && !TextUtils.isEmpty(data)) {
                    intent = new Intent(action);
                    intent.setData(Uri.parse(data));
                }
            }
        } else {
            if (!TextUtils.isEmpty(action) && !TextUtils.isEmpty(data)) {
                intent = new Intent(action);
                intent.setData(Uri.parse(data));
            }
        }

        if (intent != null) {
            // FLAG_ACTIVITY_NEW_TASK replaces all flags, including any from the remote side.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, "failed to start remote activity request:" + e.toString());
            }
        }
        return null;
    }

    /**
     * Does not start the requested activity; after one second it sends result code 1 back with the
     * parsed intent's URI for the same request sequence.
     */
    @Override
    public Object onStartActivityForResult(final int requestSeq, int requestCode, String intentUri, String extraInfo) {
        Intent intent = null;

        try {
            // An unparsable URI leaves intent null, and a plain main-action intent is used below.
            intent = Intent.parseUri(intentUri, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(TAG, "onStartActivityForResult: requestSeq=" + requestSeq + ", intent=" + intent);
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN);
        }

        // Copied into a final local so the delayed runnable can use it.
        final Intent launchIntent = intent;
        // reply with a dummy result after one second.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (session != null) {
                    session.sendOnActivityResult(requestSeq, 1, launchIntent.toUri(0), null);
                }
            }
        }, 1000);

        return null;
    }

    /**
     * Writes remote text to the local clipboard as plain text and records it so
     * onPrimaryClipChanged does not send it back.
     */
    @Override
    public Object onSimpleClipDataOp(String data) {
        if (clipboardManager == null) {
            Log.w(TAG, "no ClipboardManager exist");
            return null;
        }

        if (TextUtils.isEmpty(data)) {
            Log.w(TAG, "empty simpleClipData");
            return null;
        }

        // Set before setPrimaryClip, because the change listener can run during that call.
        lastClipText = data;
        ClipData clipData = ClipData.newPlainText(null, data);
        clipboardManager.setPrimaryClip(clipData);
        return null;
    }

    /**
     * Opens a local file for an incoming document after checking it: a duplicate view session, an
     * empty MIME type, a size of 0 or less or above 50 MiB (52428800 bytes), or a failed file
     * creation each end the session as canceled. On success the transfer is recorded and the
     * progress dialog loop restarts from 0.
     */
    @Override
    public Object onRemoteSingleDocViewSessionStartOp(int viewSessionId, int transferId,  String name, long size, String mime) {
        if (session == null) {
            Log.w(TAG, "no session exist");
            return null;
        }

        synchronized (docSessions) {
            // Leftover files from earlier runs are removed only before the first document.
            if (!docDirCleaned) {
                try {
                    clearDirectory(getDocsDir());
                } catch (IOException e) {
                    Log.w(TAG, "failed to delete temp files in /docs/ sub dirs:" + e.toString());
                }
                docDirCleaned = true;
            }

            // Any rejection is reported with canceled=true, so the server does not wait for the
            // transfer.
            if (docSessions.containsKey(viewSessionId)) {
                Log.w(TAG, "viewSession " + viewSessionId + " has already exist");
                session.sendRemoteDocViewSessionEndEvent(viewSessionId, true);
                return null;
            } else if (TextUtils.isEmpty(mime)) {
                Log.w(TAG, "invalid mime");
                session.sendRemoteDocViewSessionEndEvent(viewSessionId, true);
                return null;
            } else if (size <= 0 || size > 50 * 1024 * 1024) {
                Log.w(TAG, "invalid doc size:" + size);
                session.sendRemoteDocViewSessionEndEvent(viewSessionId, true);
                return null;
            }

            // The name is reduced to its last path segment and made unique among active transfers
            // before the file is opened.
            name = uniqueDocName(name, viewSessionId, transferId);

            FileOutputStream out = null;
            try {
                // createNewFile's return value is not checked; the output stream truncates an
                // existing file of the same name.
                File file = new File(getDocsDir() + name);
                file.createNewFile();
                out = new FileOutputStream(file);
            } catch (IOException e) {
                Log.w(TAG, "failed to create temp doc file " + name + ":" + e.toString());
            }
            if (out == null) {
                session.sendRemoteDocViewSessionEndEvent(viewSessionId, true);
                return null;
            }

            // The transfer starts at offset 0, so the first chunk must carry offset 0.
            DocTransfer doc = new DocTransfer(transferId, name, size, mime, out);
            docSessions.put(viewSessionId, doc);

            // Progress restarts for the new document and the loop is reposted so only one copy
            // runs.
            docProgress = 0;
            mHandler.removeCallbacks(docProgressRunnable);
            mHandler.post(docProgressRunnable);
        }

        return null;
    }

    /**
     * Appends one chunk to the matching transfer; chunks must come in order with the right handle,
     * and on eof the transfer becomes the active finished document.
     */
    @Override
    public Object onRemoteDocData(int viewSessionId, int transferId, long offset, boolean eof, byte[] data) {
        if (session == null) {
            Log.w(TAG, "no session exist");
            return null;
        }

        synchronized (docSessions) {
            if (!docSessions.containsKey(viewSessionId)) {
                Log.w(TAG, "no doc view session " + viewSessionId + " exist");
                session.sendRemoteDocViewSessionEndEvent(viewSessionId, true);
                return null;
            }

            DocTransfer doc = docSessions.get(viewSessionId);
            // Mismatches end the session as canceled: after 4096 bytes, a chunk at offset 0 or
            // 8192 is rejected.
            if (doc.handle != transferId || doc.offset != offset) {
                docProgress = docProgressMax;
                Log.w(TAG, "invalid state in doc view session " + viewSessionId + ", doc.mHandle="
                        + doc.handle + ", doc.mOffset=" + doc.offset + ", handle=" + transferId + ", offset=" + offset);
                finishDocSession(session, viewSessionId, true, "error in receive doc file", true);
                return null;
            }

            // A write failure also ends the session and sets progress to the maximum so the dialog
            // closes.
            boolean error = false;
            try {
                doc.stream.write(data);
            } catch (IOException e) {
                Log.w(TAG, "failed to write data to temp doc file:" + e.toString());
                error = true;
            }
            if (error) {
                docProgress = docProgressMax;
                finishDocSession(session, viewSessionId, true, "error in save doc file", true);
                return null;
            }

            // The offset grows by the chunk length, which is exactly what the next chunk's offset
            // must be.
            doc.offset += data.length;
            // Progress is scaled to docProgressMax: 250000 of 1000000 bytes gives 25.
            docProgress = (int)(((float)doc.offset / (float)doc.size) * docProgressMax);

            // The transfer's stream stays open and recorded after eof; it is closed when the
            // session is finished in onResume or replaced by a newer finished document.
            if (eof) {
                if (activeDocSessionId != -1) {
                    finishDocSession(session, activeDocSessionId, false, "new doc view session started", false);
                }
                activeDocSessionId = viewSessionId;
                docProgress = docProgressMax;
            }
        }

        return null;
    }

    /**
     * The upload callbacks only log.
     */
    @Override
    public Object onUploadFileSessionEndOp(int viewSessionId, int status, String message) {
        Log.d(TAG, "onUploadFileSessionEndOp: sessionId " + viewSessionId + ", flags " +
                Integer.toHexString(status) + ", msg " + message);
        return null;
    }

    @Override
    public Object onUploadFileAckOp(int viewSessionId, int transferId, long offset, int status, String message) {
        Log.d(TAG, "onUploadFileAckOp: sessionId " + viewSessionId + ", handle " +
                transferId + ", offset " + offset + ", flags " + Integer.toHexString(status) +
                ", msg " + message);
        return null;
    }

    @Override
    public Object onNotifyActivityLifecycle(int stage, String name) {
        Log.d(TAG, "onNotifyActivityLifecycle: msgType " + stage + ", msg " + name);
        return null;
    }

    /**
     * Starts a player for each non-empty URL; either may be absent.
     */
    @Override
    public Object onVideoAudioUrl(String videoUrl, String audioUrl) {
        Log.d(TAG, "sessionConnected: videoSource=" + videoUrl + ", audioSource=" + audioUrl);
        if (!TextUtils.isEmpty(videoUrl)) {
            startVideoPlayer(videoUrl);
        }
        if (!TextUtils.isEmpty(audioUrl)) {
            startAudioPlayer(audioUrl);
        }
        return null;
    }

    /**
     * Keeps the loss fraction and round trip for the status line: 5 lost of 200 gives 0.025, and 0
     * total packets gives 0.
     */
    @Override
    public Object onRxPktStatsUpdate(int totalPkts, int lostPkts, int maxLostCount, int rtt) {
        lostRate = totalPkts > 0 ? (float)lostPkts / (float)totalPkts : 0f;
        rtt2Ms = rtt;
        hasRxStats = true;
        return null;
    }

    /**
     * For AVC or HEVC creates a new raw decoder on the current surface and configures it with
     * rotation, size and MIME type; other MIME types are ignored. Raw decoding conflicts with
     * remote rendering and with a URL player, and either case throws.
     */
    @Override
    public Object onDisplayConfigChanged(int width, int height, String mimeType) {
        Log.d(TAG, "onDisplayConfigChanged: width=" + width + ", height=" + height + ", mime=" + mimeType);
        if (TextUtils.equals(android.media.MediaFormat.MIMETYPE_VIDEO_AVC, mimeType)
                || TextUtils.equals(android.media.MediaFormat.MIMETYPE_VIDEO_HEVC, mimeType)) {
            if (remoteRender || videoPlayer != null) {
                throw new IllegalStateException("invalid video mine while mRemoteRender=" + remoteRender +
                        ", mPlayer=" + videoPlayer);
            }

            // A decoder from an earlier configuration is destroyed first, so only one holds the
            // surface.
            if (rawVideoDecoder != null) {
                rawVideoDecoder.destroy();
                rawVideoDecoder = null;
            }
            rawVideoDecoder = new VideoDecoder(surfaceView.getHolder().getSurface(), rawDecoderCallback);
            rawVideoDecoder.onConfigChanged(displayRotation, width, height, mimeType);
        }

        return null;
    }

    /**
     * Errors from the raw decoder go to a handler that holds this activity.
     */
    private final VideoDecoder.ErrorListener rawDecoderCallback = new VideoActivityErrorHandler(this);

    /**
     * Passes raw video frames to the decoder, dropping them after teardown or before
     * onDisplayConfigChanged has created a decoder.
     */
    @Override
    public Object onVideoFrame(byte[] frame, boolean keyFrame, boolean endOfFrame) {
        if (!connected) {
            return null;
        }

        if (rawVideoDecoder == null) {
            Log.w(TAG, "receive raw video frame while no mRawVideoDecoder exist");
            return null;
        }

        rawVideoDecoder.pushFrame(frame, keyFrame, endOfFrame);
        return null;
    }

    /**
     * With a URL audio player only AAC-LC is accepted and anything else throws; otherwise the
     * frame decoder is created or replaced only when the MIME type differs from the current one.
     */
    @Override
    public Object onAudioOutputConfigChanged(String mimeType) {
        if (audioPlayer != null) {
            if (!"audio/aac-lc".equals(mimeType)) {
                throw new IllegalStateException("audio over rtmp only supports audio/aac-lc");
            }
            return null;
        }

        if (audioDecoder == null || !audioDecoder.getMime().equals(mimeType)) {
            if (audioDecoder != null) {
                Log.i(TAG, "recreate audio decoder as mime changed from " + audioDecoder.getMime() + " to " + mimeType);
            } else {
                Log.i(TAG, "create audio decoder with mime " + mimeType);
            }
            startAudioDecoder(mimeType);
        }

        return null;
    }

    /**
     * Queues teardown with the error dialog on the main thread; connectionSeq is read when the
     * runnable runs.
     */
    @Override
    public Object onNetworkError(String msg) {
        Log.d(TAG, "session network connection error:" + msg + ", destroy session");

        if (!connected) {
            return null;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                destroyConnection(connectionSeq, true);
            }
        });
        return null;
    }

    /**
     * Operation codes for remote decoder requests; the constructor argument is not stored, and
     * fromCode maps codes explicitly, with unknown codes giving none.
     */
    enum RemoteVideoDecoderSubOp {
        Create(1),
        Destroy(2),
        Control(3),
        Decode(4),
        VideoFrame(5),
        none(0);

        private RemoteVideoDecoderSubOp(int code) {}

        static RemoteVideoDecoderSubOp fromCode(int code) {
            switch (code) {
                case 1: { return RemoteVideoDecoderSubOp.Create; }
                case 2: { return RemoteVideoDecoderSubOp.Destroy; }
                case 3: { return RemoteVideoDecoderSubOp.Control; }
                case 4: { return RemoteVideoDecoderSubOp.Decode; }
                case 5: { return RemoteVideoDecoderSubOp.VideoFrame; }
                default: {}
            }
            return RemoteVideoDecoderSubOp.none;
        }
    }

    /**
     * One buffered frame kept until the decoder for its handle exists.
     */
    static class PendingVideoFrame {
        public byte[] data;
        public boolean keyFrame;
        public boolean endOfFrame;
        public long timestamp;

        public PendingVideoFrame(byte[] data, boolean keyframe, boolean eof, long timestamp) {
            this.keyFrame = keyframe;
            this.endOfFrame = eof;
            this.timestamp = timestamp;
            this.data = data;
        }
    }

    /**
     * Runs remote decoder requests keyed by the handle in subOp: Create does nothing, Control
     * creates a decoder from its parameter string or forwards the message to an existing one,
     * Decode blits into a texture, VideoFrame feeds data and flushes any queued frames first, and
     * Destroy removes the decoder. Unknown codes throw.
     */
    @Override
    public Object onRemoteVideoDecoderOp(int op, int subOp, int arg, long timestamp, byte[] data) {
        switch (RemoteVideoDecoderSubOp.fromCode(op)) {
            // Creation is delayed to the first Control message, which carries the size and MIME
            // type.
            case Create:
                break;
            case Destroy: {
                synchronized (remoteVideoDecoders) {
                    if (remoteVideoDecoders.containsKey(subOp)) {
                        RemoteDecoderBase decoder = remoteVideoDecoders.get(subOp);
                        if (decoder != null) {
                            decoder.destroy();
                        }
                        remoteVideoDecoders.remove(subOp);
                    } else {
                        Log.w(TAG, "try to destroy remote video decoder " + subOp + " that not exist");
                    }
                }
            } break;
            // A Control message for an unknown handle must carry width, height and mime, as in
            // "width=1280;height=720;mime=video/avc"; otherwise it is logged and ignored.
            case Control: {
                synchronized (remoteVideoDecoders) {
                    RemoteDecoderBase decoder = remoteVideoDecoders.get(subOp);
                    if (decoder == null) {
                        Point dimen = new Point(0, 0);
                        String params = new String(data, StandardCharsets.UTF_8);
                        parseDimensions(params, dimen);
                        String mime = parseMime(params);
                        boolean isSyncMode = parseSyncMode(params);

                        if (dimen.x <= 0 || dimen.y <= 0 || TextUtils.isEmpty(mime)) {
                            String error = "invalid control message:" + params +
                                    ", decoder " + subOp + " destroyed ?";
                            Log.e(TAG, error);
                        } else {
                            Log.i(TAG, "create remote video decoder " + subOp + ", dimen " +
                                    dimen.x + "x" + dimen.y + ", mime " + mime + ", isSyncMode=" + isSyncMode);
                            RemoteDecoderBase remoteVideoDecoder;
                            // Sync mode picks the surface-based decoder; otherwise the other
                            // decoder type is used with the same arguments.
                            if (isSyncMode) {
                                remoteVideoDecoder = new SurfaceVideoDecoder(session, subOp, dimen.x, dimen.y, mime);
                            } else {
                                remoteVideoDecoder = new RemoteVideoDecoder(session, subOp, dimen.x, dimen.y, mime);
                            }
                            remoteVideoDecoders.put(subOp, remoteVideoDecoder);
                        }
                    } else {
                        decoder.onControlMessage(new String(data, StandardCharsets.UTF_8));
                    }
                }
            } break;
            // The decoder is looked up under the lock but used outside it, so a slow blit does not
            // block other requests.
            case Decode: {
                RemoteDecoderBase decoder;
                synchronized (remoteVideoDecoders) {
                    decoder = remoteVideoDecoders.get(subOp);
                }

                if (decoder != null) {
                    decoder.onBlitToTexture(arg);
                } else {
                    Log.w(TAG, "try to decode with non-exist remote video decoder " + subOp);
                }
            } break;
            // Frames for a handle without a decoder are queued; the first frame after the decoder
            // appears replays the queue in order and then itself.
            case VideoFrame: {
                RemoteDecoderBase decoder;
                synchronized (remoteVideoDecoders) {
                    decoder = remoteVideoDecoders.get(subOp);
                }

                if (decoder != null) {
                    List<PendingVideoFrame> frames;
                    // The queue is taken out of the map under its lock, so each queued frame is
                    // replayed only once.
                    synchronized (pendingVideoFrames) {
                        frames = pendingVideoFrames.get(subOp);
                        if (frames != null) {
                            pendingVideoFrames.remove(subOp);
                        }
                    }

                    if (frames != null && frames.size() > 0) {
                        for (PendingVideoFrame frame : frames) {
                            decoder.onFrame(frame.data, frame.keyFrame, frame.endOfFrame, frame.timestamp);
                        }
                    }

                    // Bit 0 of arg marks a key frame and bit 1 the end of a frame: arg 3 sets
                    // both, arg 2 only the end.
                    boolean keyFrame = (arg & 1) != 0;
                    boolean endOfFrame = (arg & 2) != 0;
                    decoder.onFrame(data, keyFrame, endOfFrame, timestamp);
                } else {
                    Log.w(TAG, "try to queue video frame data with non-exist remote video decoder " + subOp);
                    synchronized (pendingVideoFrames) {
                        List<PendingVideoFrame> frames = pendingVideoFrames.get(subOp);
                        if (frames == null) {
                            frames = new ArrayList<>();
                            pendingVideoFrames.put(subOp, frames);
                        }
                        boolean keyFrame = (arg & 1) != 0;
                        boolean endOfFrame = (arg & 2) != 0;

                        PendingVideoFrame frame = new PendingVideoFrame(data, keyFrame, endOfFrame, timestamp);
                        frames.add(frame);
                    }
                }
            } break;
            default:
                throw new IllegalArgumentException("invalid RemoteVideoDecoderSubOp " + op);
        }

        return null;
    }

    /**
     * Same layout as the decoder codes but without VideoFrame.
     */
    enum RemoteVideoEncoderSubOp {
        Create(1),
        Destroy(2),
        Control(3),
        Encode(4),
        none(0);

        private RemoteVideoEncoderSubOp(int code) {}

        static RemoteVideoEncoderSubOp fromCode(int code) {
            switch (code) {
                case 1: return RemoteVideoEncoderSubOp.Create;
                case 2: return RemoteVideoEncoderSubOp.Destroy;
                case 3: return RemoteVideoEncoderSubOp.Control;
                case 4: return RemoteVideoEncoderSubOp.Encode;
                default: return none;
            }
        }
    }

    /**
     * Runs remote encoder requests keyed by subOp: Create does nothing, Control creates an encoder
     * from its parameters or forwards the message, Encode blits from a texture and waits, and
     * Destroy removes the encoder. Unlike the decoder path, bad creation parameters throw.
     */
    @Override
    public Object onRemoteVideoEncoderOp(int op, int subOp, int dpy, long arg, long arg2, byte[] data) {
        switch (RemoteVideoEncoderSubOp.fromCode(op)) {
            case Create:
                break;
            case Destroy: {
                synchronized (remoteVideoEncoders) {
                    RemoteVideoEncoder encoder = remoteVideoEncoders.remove(subOp);
                    if (encoder != null) {
                        encoder.destroy();
                    } else {
                        Log.w(TAG, "try to destroy remote video encoder " + subOp + " that not exist");
                    }
                }
            } break;
            case Control: {
                RemoteVideoEncoder encoder;
                synchronized (remoteVideoEncoders) {
                    encoder = remoteVideoEncoders.get(subOp);
                    if (encoder == null) {
                        Point dimen = new Point(0, 0);
                        String params = new String(data, StandardCharsets.UTF_8);
                        parseDimensions(params, dimen);
                        String mime = parseMime(params);

                        // An invalid parameter string throws out of the callback instead of only
                        // logging.
                        if (dimen.x <= 0 || dimen.y <= 0 || TextUtils.isEmpty(mime)) {
                            throw new IllegalArgumentException("invalid control message:" + params);
                        } else {
                            Log.i(TAG, "create remote video encoder " + subOp + ", dimen " +
                                    dimen.x + "x" + dimen.y + ", mime " + mime);
                            RemoteVideoEncoder remoteVideoEncoder = new RemoteVideoEncoder(session, subOp, dimen.x, dimen.y, mime);
                            remoteVideoEncoders.put(subOp, remoteVideoEncoder);
                            // This break leaves the switch, so the message that created the
                            // encoder is not also passed to onControlMessage.
                            break;
                        }
                    }
                }

                encoder.onControlMessage(new String(data, StandardCharsets.UTF_8));
            } break;
            // The encoder is used outside the map lock, since blitFromTextureAndWait blocks until
            // the blit completes.
            case Encode: {
                RemoteVideoEncoder encoder;
                synchronized (remoteVideoEncoders) {
                    encoder = remoteVideoEncoders.get(subOp);
                }

                if (encoder != null) {
                    encoder.blitFromTextureAndWait(dpy, arg, arg2);
                } else {
                    Log.w(TAG, "try to encode with non-exist remote video encoder " + subOp);
                }
            } break;
            default:
                throw new IllegalArgumentException("invalid RemoteVideoEncoderSubOp " + op);
        }
        return null;
    }

    /**
     * Only code 1, Blit, is recognised; everything else maps to none and throws.
     */
    enum RemoteCameraPreviewSubOp {
        Blit(1),
        none(0);

        private RemoteCameraPreviewSubOp(int code) {}

        static RemoteCameraPreviewSubOp fromCode(int code) {
            switch (code) {
                case 1: return RemoteCameraPreviewSubOp.Blit;
                default: return none;
            }
        }
    }

    /**
     * Forwards preview blit requests to the camera proxy with the parameter bytes decoded as
     * UTF-8, or null; without a proxy the request is ignored.
     */
    @Override
    public Object onRemoteCameraPreviewOp(int op, int cameraId, int textureId, long timestamp, byte[] params) {
        if (cameraProxy == null) {
            Log.w(TAG, "no mCameraProxy exist, ignore remote camera preview operation");
            return null;
        }
        switch (RemoteCameraPreviewSubOp.fromCode(op)) {
            case Blit: {
                cameraProxy.blitRemotePreviewToTexture(cameraId,
                        params == null ? null : new String(params, StandardCharsets.UTF_8));
            } break;
            default:
                throw new IllegalArgumentException("invalid RemoteCameraPreviewSubOp " + op);
        }
        return null;
    }

    // AudioEncoder.EncodedFrameListener

    private final AudioEncoder.EncodedFrameListener audioFrameCallback = new AudioEncoder.EncodedFrameListener() {
        // Sends encoded microphone frames, marking codec-config buffers from the MediaCodec flags;
        // frames arriving after recording stops are dropped.
        @Override
        public void onEncodedFrame(byte[] frame, int flags) {
            if (audioRecorder == null) {
                Log.w(TAG, "audio recording disabled, ignore");
                return;
            }

            if (session != null) {
                session.sendAudioRecordFrame((flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0, frame);
            }
        }
    };


    // CameraProxy.MessageListener

    private final CameraProxy.MessageListener cameraCallback = new CameraProxy.MessageListener() {
        // Each camera callback forwards its data to the session while one exists and returns true
        // either way.
        @Override
        public boolean onPicture(int cameraId, byte[] frame) {
            if (session != null) {
                session.sendCameraJpegFrame(cameraId, frame);
            }
            return true;
        }

        @Override
        public boolean onVideoFrame(int cameraId, boolean keyFrame, boolean endOfFrame, byte[] frame) {
            if (session != null) {
                session.sendCameraPreviewFrame(cameraId, keyFrame, endOfFrame, frame);
            }
            return true;
        }

        @Override
        public boolean onCameraEvent(int cameraId, int msgType, int ext1, int ext2) {
            if (session != null) {
                session.sendCameraCallbackMsg(cameraId, msgType, ext1, ext2);
            }
            return true;
        }
    };

    /**
     * Answers every storage file request with -1L without touching the file.
     */
    @Override
    public Object onRemoteStorageMediaFileOp(String filePath, int opCode, byte[] data, int dataOffset, long fileOffset) {
        return -1L;
    }
}
