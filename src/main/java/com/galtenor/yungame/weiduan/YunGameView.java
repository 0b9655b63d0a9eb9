/*
 * Shows a game stream on a SurfaceView and forwards input to it, while a PlayerPresenter does the
 * stream work. After construction, the host activity calls onCreate to register holder and touch
 * callbacks and send screen size, density and rotation, then calls play and the lifecycle methods
 * in step with its own. Holder creation goes straight to the presenter, while size changes and
 * destruction arrive as SurfaceBeans, and each touch is copied and sent on. Unlike
 * YunGameTextureView, every surface size change is forwarded, and onPause can fix the buffer size.
 */
package com.galtenor.yungame.weiduan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.galtenor.yungame.ime.ImeInput;
import com.galtenor.yungame.weiduan.beans.CustomMessage;
import com.galtenor.yungame.weiduan.beans.LogBean;
import com.galtenor.yungame.weiduan.beans.game.SurfaceBeans;
import com.galtenor.yungame.weiduan.config.Settings;
import com.galtenor.yungame.weiduan.presenter.PlayerPresenter;
import com.galtenor.yungame.weiduan.crash.CrashHandler;
import com.galtenor.yungame.weiduan.report.LogReporter;
import com.galtenor.yungame.weiduan.utils.CloudUtils;
import com.galtenor.yungame.weiduan.utils.EmulatorDetector;
import com.galtenor.yungame.weiduan.utils.YunGameUtils;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class YunGameView extends SurfaceView implements YunGameHost, SurfaceHolder.Callback {

  private final PlayerPresenter presenter;

  public static final String BITRATE = "bitrate";

  public static final String BITRATE_MODE = "bitrate_mode";

  public static final String REBOOT_YUN_GAME = "reboot_yun_game";

  public static final String RELEASE_YUN_TIME = "release_yun_time";

  public static final String LOW_DELAY_MODE = "low_delay_mode";

  public static final String GAME_FPS = "game_fps";

  static {
    // Runs once when the class is initialised, so the native libraries are loaded before any
    // instance builds its presenter.
    IjkMediaPlayer.loadLibrariesOnce(null);
  }

  public YunGameView(Context context) {
    this(context, null);
  }

  public YunGameView(Context context, AttributeSet attrs) {
    super(context, attrs, 0);
    // The second argument is 1 here and 2 in YunGameTextureView.
    presenter = new PlayerPresenter(this, 1);
    LogReporter logReporter = LogReporter.getInstance(context);
    logReporter.setReportInfo(YunGameUtils.getAndroidId(context), CloudUtils.getCloudId(context));
    logReporter.startGrabLog();
    logReporter.startBlockTask(180);
    // The returned instance is not kept, so the call is made only for its side effects.
    CrashHandler.getInstance(context);
  }

  public void onCreate(Activity activity, YunGameListener listener, ImeInput imeInput) {
    Log.d("lbclda:GameView", "onCreate");
    final Display display = activity.getWindowManager().getDefaultDisplay();
    DisplayMetrics displayMetrics = new DisplayMetrics();
    // Only the density from these real metrics reaches the presenter; the width and height come
    // from display.getWidth and getHeight.
    display.getRealMetrics(displayMetrics);
    Log.d("lbclda:GameView", "displayRotation=" + CloudUtils.getRotation(activity) + ", displayWidth=" + displayMetrics.widthPixels + ", displayHeight=" + displayMetrics.heightPixels + ", displayDensityDpi=" + displayMetrics.densityDpi);
    // Added here rather than in the constructor, so holder and touch events reach the presenter
    // only after onCreate.
    this.getHolder().addCallback(this);
    this.setOnTouchListener(touchListener);
    presenter.setGameListener(listener);
    // The listener is set before start, and getGameSession is used only after start.
    presenter.start(activity, imeInput);
    presenter.setScaleMode(displayMetrics.densityDpi);
    presenter.getGameSession().setScreenInfo(display.getWidth(), display.getHeight(), displayMetrics.densityDpi);
    int naturalHeight = CloudUtils.getNaturalHeight(display.getWidth(), display.getHeight(), CloudUtils.getRotation(activity));
    int naturalWidth = CloudUtils.getNaturalWidth(display.getWidth(), display.getHeight(), CloudUtils.getRotation(activity));
    // emulators below API 23 always use rotation 0
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && EmulatorDetector.isEmulator()) {
      presenter.setScreenRotation(0);
    } else {
      // When the natural height is not below the natural width, rotation is the display rotation
      // mod 2. For example, 3 gives 1. Otherwise a display taller than wide gives 0, else 1.
      if (naturalHeight >= naturalWidth) {
        presenter.setScreenRotation(CloudUtils.getRotation(activity) % 2);
      } else {
        // A square display falls into the else branch below and gets 1.
        Log.i("lbclda:GameView", "device is tablet ? ");
        if (display.getHeight() > display.getWidth()) {
          presenter.setScreenRotation(0);
        } else {
          presenter.setScreenRotation(1);
        }
      }
    }
  }

  public void play(Bundle param) {
    presenter.restoreState(param);
  }

  public void onResume() {
    Log.d("lbclda:GameView", "onResume");
    presenter.onResume();
  }

  public void onPause() {
    Log.d("lbclda:GameView", "onPause");
    presenter.onPause();
    // A current bitrate of -1 skips this step. Otherwise the holder's buffer is fixed to the video
    // size, so a 1280 by 720 video gives a 1280 by 720 buffer that is scaled to the view, whatever
    // the view's own size.
    if (presenter.getCurrentBitrate() != -1) {
      this.getHolder().setFixedSize(presenter.getVideoWidth(), presenter.getVideoHeight());
    }
  }

  public void onStop() {
    // Only logs; pausing and release happen in onPause and onDestroy.
    Log.d("lbclda:GameView", "onStop");
  }

  public void onDestroy() {
    Log.d("lbclda:GameView", "onDestroy");
    presenter.release();
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    Log.d("lbclda:GameView", "surface created");
    // The holder itself goes to the presenter at creation, and the size arrives later through
    // surfaceChanged.
    presenter.onSurfaceCreated(holder);
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    // Called after creation and again on each format or size change, and every call forwards the
    // new size with the value 2.
    SurfaceBeans surfaceBeans = new SurfaceBeans(holder, width, height, 2);
    presenter.onSurfaceChanged(surfaceBeans, width, height);
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    Log.d("lbclda:GameView", "surface destroyed");
    // The destroyed SurfaceBeans carries 3 and no size.
    SurfaceBeans surfaceBeans = new SurfaceBeans(holder, 3);
    presenter.onSurfaceDestroyed(surfaceBeans);
  }

  @Override
  public Surface getViewSurface() {
    // Returns the holder's own Surface rather than creating a new one, so repeated calls give the
    // same object.
    return getHolder().getSurface();
  }

  @Override
  protected void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    Log.d("lbclda:GameView", "onConfigurationChanged : " + newConfig);
  }

  public LogBean getLogMsg() {
    return presenter.getLogBean();
  }

  public void sendCustomizeMessageToYunGame(CustomMessage customMessage) {
    // Unwraps the message to its Bundle and uses the Bundle overload.
    sendCustomizeMessageToYunGame(customMessage.data());
  }

  @Override
  public void sendCustomizeMessageToYunGame(Bundle customizeMessage) {
    presenter.sendCustomizeMessage(customizeMessage);
  }

  @Override
  public void sendActivityResult(Intent data) {
    presenter.sendActivityResult(data);
  }

  public void sendAsyncMessageResult(Bundle message, String resultCode) {
    presenter.sendTaskMessage(message, resultCode);
  }

  public void setGameTime(long grantTime, YunGameListener listener) {
    // The listener given here is separate from the one passed to onCreate.
    presenter.startTimeLimit(grantTime, listener);
  }

  public void setLocalDebugMode(boolean enable) {
    presenter.setDebugMode(enable);
  }

  private final View.OnTouchListener touchListener = new View.OnTouchListener() {
    @SuppressLint("ClickableViewAccessibility") @Override
    public boolean onTouch(View v, MotionEvent event) {
      if (Settings.enabled) {
        Log.i("YunGameView", "touch event:" + event.toString());
      }
      // A copy is sent because the framework may recycle the original event once dispatch returns.
      MotionEvent touchEvent = MotionEvent.obtain(event);
      presenter.sendTouchEvent(touchEvent);
      // Consuming every event keeps the rest of each gesture coming to this view.
      return true;
    }
  };
}
