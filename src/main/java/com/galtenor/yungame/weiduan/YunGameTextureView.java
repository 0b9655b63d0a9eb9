/*
 * Shows a game stream on a TextureView and forwards input to it, while a PlayerPresenter does the
 * stream work. The constructor builds the presenter and starts log reporting and crash handling.
 * The host activity then calls onCreate to register callbacks and send screen size, density and
 * rotation, calls play, and calls the lifecycle methods in step with its own. Surface availability
 * and destruction reach the presenter as SurfaceBeans, and each touch is copied and sent on.
 */
package com.galtenor.yungame.weiduan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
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

public class YunGameTextureView extends TextureView implements YunGameHost,
    TextureView.SurfaceTextureListener {


  /**
   * Lifecycle, surface, message and touch calls all pass through this presenter.
   */
  private final PlayerPresenter presenter;

  public static final String BITRATE = "bitrate";

  public static final String BITRATE_MODE = "bitrate_mode";

  public static final String REBOOT_YUN_GAME = "reboot_yun_game";

  public static final String RELEASE_YUN_TIME = "release_yun_time";

  public static boolean DEBUG = false;

  static {
    // Runs once when the class is initialised, so the player's native libraries are loaded before
    // any instance creates its presenter.
    IjkMediaPlayer.loadLibrariesOnce(null);
  }

  public YunGameTextureView(Context context) {
    this(context, null);
  }

  public YunGameTextureView(Context context, AttributeSet attrs) {
    super(context, attrs, 0);
    presenter = new PlayerPresenter(this, 2);
    LogReporter logReporter = LogReporter.getInstance(context);
    logReporter.setReportInfo(YunGameUtils.getAndroidId(context), CloudUtils.getCloudId(context));
    logReporter.startGrabLog();
    logReporter.startBlockTask(180);
    // The returned instance is not kept, so the call is made only for its side effects.
    CrashHandler.getInstance(context);
  }

  public void onCreate(Activity activity, YunGameListener listener, ImeInput imeInput) {
    Log.d("lbclda:TextureView", "onCreate");
    final Display display = activity.getWindowManager().getDefaultDisplay();
    DisplayMetrics displayMetrics = new DisplayMetrics();
    // Only the density from these real metrics reaches the presenter; the width and height sent
    // next come from display.getWidth and getHeight.
    display.getRealMetrics(displayMetrics);
    Log.d("lbclda:TextureView", "displayRotation=" + CloudUtils.getRotation(activity) + ", displayWidth=" + displayMetrics.widthPixels + ", displayHeight=" + displayMetrics.heightPixels + ", displayDensityDpi=" + displayMetrics.densityDpi);
    // Registered here rather than in the constructor, so surface and touch events reach the
    // presenter only after onCreate has run.
    this.setSurfaceTextureListener(this);
    this.setOnTouchListener(touchListener);
    presenter.setGameListener(listener);
    // The listener is set before start, and getGameSession is used only after start.
    presenter.start(activity, imeInput);
    presenter.setScaleMode(displayMetrics.densityDpi);
    presenter.getGameSession().setScreenInfo(display.getWidth(), display.getHeight(), displayMetrics.densityDpi);
    int naturalHeight = CloudUtils.getNaturalHeight(display.getWidth(), display.getHeight(), CloudUtils.getRotation(activity));
    int naturalWidth = CloudUtils.getNaturalWidth(display.getWidth(), display.getHeight(), CloudUtils.getRotation(activity));

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && EmulatorDetector.isEmulator()) {
      // emulators below API 23 always use rotation 0
      presenter.setScreenRotation(0);
    } else {
      // When the natural height is not below the natural width, rotation comes from the display
      // rotation. Otherwise it comes from the display shape: taller than wide gives 0, else 1.
      if (naturalHeight >= naturalWidth) {
        // For example, a rotation of 2 gives 0, and a rotation of 1 gives 1.
        presenter.setScreenRotation(CloudUtils.getRotation(activity) % 2);
      } else {
        Log.i("lbclda:TextureView", "device is tablet ? ");
        // A square display is not taller than it is wide, so it gets 1.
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
    presenter.onResume();
  }

  public void onPause() {
    Log.d("lbclda:TextureView", "onPause");
    presenter.onPause();
  }

  public void onStop() {
    // Only logs; onPause pauses the presenter and onDestroy releases it.
    Log.d("lbclda:TextureView", "onStop");
  }

  public void onDestroy() {
    presenter.release();
  }

  @Override
  public void sendActivityResult(Intent data) {
    presenter.sendActivityResult(data);
  }

  public void sendAsyncMessageResult(Bundle message, String resultCode) {
    presenter.sendTaskMessage(message, resultCode);
  }

  @Override
  protected void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    Log.d("lbclda:TextureView", "onConfigurationChanged : " + newConfig);
  }

  @Override
  public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
    Log.d("lbclda:TextureView", "onSurfaceTextureAvailable : " + surface + " width:" + width + " height:" + height);
    // Messages 4 and 6 that are still queued on the presenter's handler are removed before the new
    // surface is passed on.
    presenter.getHandler().removeMessages(4);
    presenter.getHandler().removeMessages(6);
    // On availability the SurfaceBeans carries the size and the value 2, while destruction later
    // builds one with 3 and no size.
    SurfaceBeans surfaceBeans = new SurfaceBeans(surface, width, height, 2);
    presenter.onSurfaceChanged(surfaceBeans, width, height);
  }

  @Override
  public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    // Size changes are only logged, so the presenter keeps the size it was given when the texture
    // became available.
    Log.d("lbclda:TextureView", "onSurfaceTextureSizeChanged : " + surface + " width:" + width + " height:" + height);
  }

  @Override
  public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
    Log.d("lbclda:TextureView", "onSurfaceTextureDestroyed : " + surface);
    SurfaceBeans surfaceBeans = new SurfaceBeans(surface, 3);
    presenter.onSurfaceDestroyed(surfaceBeans);
    // Returning false tells TextureView not to release the SurfaceTexture itself.
    return false;
  }

  @Override
  public void onSurfaceTextureUpdated(SurfaceTexture surface) {
  }

  public LogBean getLogMsg() {
    return presenter.getLogBean();
  }

  public void sendCustomizeMessageToYunGame(CustomMessage customMessage) {
    sendCustomizeMessageToYunGame(customMessage.data());
  }

  @Override
  public void sendCustomizeMessageToYunGame(Bundle customizeMessage) {
    presenter.sendCustomizeMessage(customizeMessage);
  }

  @Override
  public Surface getViewSurface() {
    // Each call wraps the current texture in a new Surface object, unlike YunGameView, which
    // returns its holder's surface.
    return new Surface(getSurfaceTexture());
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
