/*
 * Runs two remote sessions side by side for testing shared camera preview, and each session draws
 * on its own SurfaceView. A session is built the first time its surface reports a size in
 * surfaceChanged, from intent extras and a token for its index. Later surface changes only rebind
 * its display and turn video back on, and a destroyed surface only clears the display and stops
 * video. Touches, nav buttons and mute flags reach a session by array index, so surfaceViews,
 * sessions and audioEnabled must stay aligned. Camera errors arrive through a callback set on
 * CameraProxy in onCreate and cleared in onDestroy, which also detaches every session.
 */
package com.galtenor.yungame.test;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.galtenor.cloudapp.player.ZMCAPlayerController;
import com.galtenor.yungame.R;
import com.galtenor.yungame.client.CameraProxy;
import com.galtenor.yungame.ime.ImeInput;
import com.galtenor.yungame.token.DeviceTokenProvider;
import com.galtenor.yungame.utils.CustomScrollView;

import java.util.HashMap;
import java.util.Map;

/**
 * Serves as SurfaceHolder.Callback for both surfaces, so each callback maps its holder back to an
 * index, and as the SessionListener that every session is built with.
 */
public class SharedCameraPreviewTestActivity extends Activity implements SurfaceHolder.Callback, RemoteSessionController.SessionListener{
    static final String TAG = SharedCameraPreviewTestActivity.class.getSimpleName();
    /**
     * Both arrays get two slots in onCreate. Slot i of surfaceViews is drawn by slot i of
     * sessions, and a null session slot means that surface has not yet been sized.
     */
    private SurfaceView[] surfaceViews;
    private RemoteSessionController[] sessions;
    /**
     * Audio flag for each session, false at start. It feeds disable_audio_encode_on_start when a
     * session is built and flips on each mute click.
     */
    private boolean[] audioEnabled;
    private TextView statusView;
    private ImeInput imeInput;
    private SharedPreferences prefs;
    /**
     * Read from the first surface inside initViews before layout has run, so these can be zero.
     * They only appear as the old size in the surfaceChanged log.
     */
    private int surfaceWidth, surfaceHeight;
    private boolean showConnectionStatus;
    private boolean remoteRender = false;
    private CustomScrollView scrollView;
    /**
     * Flipped by the scroll toggle and pushed to the scroll view by updateScrollToggle. It
     * survives a layout switch because initViews applies it again.
     */
    private boolean scrollEnabled = true;
    private Button scrollToggle;
    /**
     * Picks the inflated layout: true for the default layout, false for the 540 variant.
     */
    private boolean normalResolution = true;
    private Button zoomToggle;
    /**
     * Maps a session index to the time in milliseconds that its disabled-camera toast was last
     * shown. The index is -1 when no session matches. Access is under the map's own lock because
     * the callback posts its toasts with runOnUiThread instead of touching views directly.
     */
    final Map<Integer, Long> reportedCameraErrors = new HashMap<>();

    /**
     * Base token: the session_token extra, or the device token when that extra is empty.
     * surfaceChanged derives each session's token from it.
     */
    private String sessionToken;

    private final Handler handler = new Handler();
    /**
     * Each run calls pollTick and then schedules the next run 500 ms later. onResume starts the
     * loop and onPause removes the pending post, so the loop only runs while resumed.
     */
    private final Runnable pollRunnable = new Runnable() {
        public void run() {
            pollTick();
            handler.postDelayed(pollRunnable, 500L);
        }
    };

    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            Log.i(TAG, "touch event:" + event.toString());
            // Sends a copy, since the framework can recycle the passed event after onTouch
            // returns.
            final MotionEvent safeEvent = MotionEvent.obtain(event);
            RemoteSessionController session = findSessionForView(view);
            if (session != null) {
                session.sendMotionEvent(safeEvent);
                return true;
            } else {
                // Thrown both for a view not in surfaceViews and for a surface whose session slot
                // is still null, because findSessionForView returns the slot as it is.
                throw new IllegalStateException("no RemoteSession exist for touched SurfaceView");
            }
        }
    };

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Buttons without a suffix drive session 0 and the "2" buttons drive session 1. Each
            // key goes out as a down and then an up, so the remote side sees a full press.
            final int id = view.getId();
            if (id == R.id.btn_back) {
                sessions[0].sendKeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                sessions[0].sendKeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
            } else if (id == R.id.btn_home) {
                sessions[0].sendKeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME);
                sessions[0].sendKeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME);
            } else if (id == R.id.btn_mute) {
                // The stored flag flips before it is sent, so the next click toggles it back.
                audioEnabled[0] = !audioEnabled[0];
                sessions[0].setAudioStreamEnabled(audioEnabled[0]);
            } else if (id == R.id.btn_back2) {
                sessions[1].sendKeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                sessions[1].sendKeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
            } else if (id == R.id.btn_home2) {
                sessions[1].sendKeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME);
                sessions[1].sendKeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME);
            } else if (id == R.id.btn_mute2) {
                audioEnabled[1] = !audioEnabled[1];
                sessions[1].setAudioStreamEnabled(audioEnabled[1]);
            } else {
                Log.w(TAG, "unknown click");
            }
        }
    };

    /**
     * Matches the view object by identity and returns that slot, which stays null until
     * surfaceChanged fills it.
     */
    private RemoteSessionController findSessionForView(View view) {
        for (int i = 0; i < surfaceViews.length; i++) {
            if (surfaceViews[i] == view) {
                return sessions[i];
            }
        }
        return null;
    }
    /**
     * Compares the wrapped Session by reference and skips empty slots. It returns -1 when nothing
     * matches, and that -1 then becomes the throttle key and appears in the toast text.
     */
    private int indexOfSession(ZMCAPlayerController.Session s) {
        for (int i = 0; i < sessions.length; i++) {
            if (sessions[i] != null && s == sessions[i].getSession()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Matches holders by identity. Both surface callbacks turn the -1 for an unknown holder into
     * an IllegalStateException.
     */
    private int indexOfHolder(SurfaceHolder holder) {
        for (int i = 0; i < surfaceViews.length; i++) {
            if (surfaceViews[i].getHolder() == holder) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Binds the widgets of the current content view. It runs again after the zoom button swaps the
     * layout, so every lookup and listener must be redone here. The new surfaces get this activity
     * as their callback, and an existing session is rebound when surfaceChanged fires for its new
     * surface.
     */
    private void initViews() {
        surfaceViews[0] = findViewById(R.id.surface);
        surfaceViews[0].getHolder().addCallback(this);
        statusView = findViewById(R.id.status);
        imeInput = findViewById(R.id.ime_input);
        imeInput.setVisibility(View.INVISIBLE);
        findViewById(R.id.nav_bar);
        scrollView = findViewById(R.id.scroll_view);
        scrollToggle = findViewById(R.id.scroll_toggle);
        scrollToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == scrollToggle) {
                    scrollEnabled = !scrollEnabled;
                    updateScrollToggle();
                }
            }
        });
        updateScrollToggle();
        zoomToggle = findViewById(R.id.zoom_toggle);
        // The label names the size a click switches to: 540 while the default layout is shown, 720
        // otherwise.
        zoomToggle.setText("switch to " + (normalResolution ? 540 : 720));
        zoomToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == zoomToggle) {
                    normalResolution = !normalResolution;
                    // Replacing the content view drops every old widget, so initViews must run
                    // right after to bind the new ones.
                    setContentView(normalResolution ? R.layout.activity_shared_camera_preview_test : R.layout.activity_shared_camera_preview_test_540p);
                    initViews();
                }
            }
        });
        surfaceViews[1] = findViewById(R.id.surface2);
        surfaceViews[1].getHolder().addCallback(this);
        surfaceWidth = surfaceViews[0].getWidth();
        surfaceHeight = surfaceViews[0].getHeight();
        surfaceViews[0].setOnTouchListener(touchListener);
        surfaceViews[1].setOnTouchListener(touchListener);
        findViewById(R.id.btn_back).setOnClickListener(clickListener);
        findViewById(R.id.btn_home).setOnClickListener(clickListener);
        findViewById(R.id.btn_mute).setOnClickListener(clickListener);
        findViewById(R.id.btn_back2).setOnClickListener(clickListener);
        findViewById(R.id.btn_home2).setOnClickListener(clickListener);
        findViewById(R.id.btn_mute2).setOnClickListener(clickListener);

        // showConnectionStatus is read in onCreate before the first initViews call, so it is
        // already set here.
        statusView.setVisibility(showConnectionStatus ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Keeps the label and the scroll view in step with scrollEnabled. It is called on every bind,
     * so a rebuilt layout keeps the last choice.
     */
    private void updateScrollToggle() {
        scrollToggle.setText(scrollEnabled ? "scroll enabled" : "scroll disabled");
        scrollView.setEnableScroll(scrollEnabled);
    }

    private void pollTick() {
    }

    /**
     * The dialog cannot be cancelled, so the only way out is OK, which finishes the activity.
     */
    private void showNetworkError() {
        new AlertDialog.Builder(this)
                .setTitle("Network error")
                .setMessage("Problems in remote connection, please re-connect")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                        dialogInterface.cancel();
                    }
                })
                .create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Errors can come from either session. onDestroy sets this callback back to null.
        CameraProxy.getInstance(this).setSharedCameraCallback(new CameraProxy.SharedCameraCallback() {
            @Override
            public void onCameraError(ZMCAPlayerController.Session session, int error, String message, Bundle extras) {
                Log.e(TAG, "shared preview camera error code=" + error + ", reason=" + message);
                // Codes other than 0 and 1 are only logged above.
                switch (error) {
                    case 0: {
                        // camera failed to start preview
                        final int cameraId = extras.getInt("camera_id", -1);
                        final String toast = "camera " + cameraId + " start preview failed in shared preview mode";
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(SharedCameraPreviewTestActivity.this, toast, Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;
                    }
                    case 1: {
                        // disabled camera was used; report at most once every 3 seconds per session
                        final int cameraId = extras.getInt("camera_id", -1);
                        final int sessionIndex = indexOfSession(session);
                        final String toast = "camera " + cameraId + " disabled in shared preview mode was used in session "
                                + sessionIndex + ", please try to switch camera in this session";
                        // Throttle for each session index: the first error shows at once, and a
                        // later one shows only if at least 3000 ms have passed since the last
                        // toast shown. For example, errors at 0, 1000 and 3500 ms show at 0 and
                        // 3500. The stamp moves only when a toast is shown.
                        boolean show = false;
                        synchronized (reportedCameraErrors) {
                            long now = System.currentTimeMillis();
                            if (!reportedCameraErrors.containsKey(sessionIndex)) {
                                reportedCameraErrors.put(sessionIndex, now);
                                show = true;
                            } else {
                                Long lastTs = reportedCameraErrors.get(sessionIndex);
                                // The null check also covers a key that is present but mapped to
                                // null.
                                if (lastTs == null || now - lastTs >= 3000) {
                                    reportedCameraErrors.put(sessionIndex, now);
                                    show = true;
                                }
                            }
                        }
                        if (show) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(SharedCameraPreviewTestActivity.this, toast, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        break;
                    }
                }
            }
        });

        setContentView(R.layout.activity_shared_camera_preview_test);

        // These arrays must exist before initViews fills surfaceViews, and before any surface
        // callback indexes sessions.
        surfaceViews = new SurfaceView[2];
        sessions = new RemoteSessionController[2];
        audioEnabled = new boolean[2]; audioEnabled[0] = false; audioEnabled[1] = false;

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        sessionToken = getIntent().getStringExtra("session_token");
        if (TextUtils.isEmpty(sessionToken)) {
            sessionToken = DeviceTokenProvider.getToken(this);
        }

        showConnectionStatus = prefs.getBoolean("pref_show_connection_status", true);
        remoteRender = prefs.getBoolean("pref_remote_render", false);
        // Throwing here comes before initViews, so no surface callback is registered and no
        // session is built in remote render mode.
        if (remoteRender) {
            throw new IllegalStateException("shared camera preview not supported in remote render mode");
        }

        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        handler.post(pollRunnable);
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(pollRunnable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        {
            // Clears the callback so later camera errors are not routed to this destroyed
            // activity.
            CameraProxy.getInstance(this).setSharedCameraCallback(null);
        }
        if (sessions != null) {
            for (int i = 0; i < sessions.length; i++) {
                if (sessions[i] != null) {
                    // Each live session is detached, and its slot is cleared so no later lookup
                    // reaches it.
                    sessions[i].detach();
                    sessions[i] = null;
                }
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surface created");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(TAG, String.format("surface changed, %dx%d ==> %dx%d", surfaceWidth, surfaceHeight, width, height));

        // An unknown holder throws. Otherwise the index picks the session this surface belongs to.
        final int index = indexOfHolder(holder);
        if (index < 0 || index >= sessions.length) {
            throw new IllegalStateException("invalid session index:" + index);
        }
        // The session already exists, so it is rebound to the new surface and size and video
        // resumes after surfaceDestroyed stopped it.
        if (sessions[index] != null) {
            sessions[index].updateDisplay(width, height, holder.getSurface(), null);
            sessions[index].setVideoStreamEnabled(true);
        } else {
            // This is the first size for this surface, so the session config is built from the
            // intent. The port falls back to 12345 when the extra is absent.
            Bundle bundle = new Bundle();
            bundle.putString("server_addr", getIntent().getStringExtra("server_addr"));
            bundle.putInt("server_port", getIntent().getIntExtra("server_port", 12345));
            bundle.putString("home_package", getIntent().getStringExtra("home_package"));
            // Each session reads its own token extra, named by suffix: "session_token0" or
            // "session_token1". Without it, the token of onCreate gets the same suffix as the
            // connect screen gives, for example "<token>-0".
            String token = getIntent().getStringExtra("session_token" + index);
            bundle.putString("session_token", TextUtils.isEmpty(token) ? String.format("%s-%d", sessionToken, index) : token);
            bundle.putBoolean("enable_video_output", true);
            bundle.putBoolean("enable_audio_output", true);
            // With audioEnabled false at start, audio encoding begins off, and the mute button
            // later turns it on through setAudioStreamEnabled.
            bundle.putBoolean("disable_audio_encode_on_start", !audioEnabled[index]);
            bundle.putBoolean("enable_shared_camera_preview", true);
            bundle.putBoolean("enable_monkey_test", false);
            // Built with the surface's current size, and with this activity as the listener for
            // closure.
            sessions[index] = new RemoteSessionController(index, this,
                    width, height, holder.getSurface(), bundle, this);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surface destroyed");

        final int index = indexOfHolder(holder);
        if (index < 0 || index >= sessions.length) {
            throw new IllegalStateException("invalid session index:" + index);
        }
        if (sessions[index] != null) {
            // A zero size and a null surface clear the display and video stops. The session itself
            // is kept so that surfaceChanged can rebind it.
            sessions[index].updateDisplay(0, 0, null, null);
            sessions[index].setVideoStreamEnabled(false);
        } else {
            Log.w(TAG, "no session exist for index:" + index);
        }
    }

    @Override
    public void onSessionClosed(int sessionIndex, String errorMessage) {
        // A close from either session shows the dialog, whose OK ends the whole activity, not just
        // that one session.
        showNetworkError();
    }
}
