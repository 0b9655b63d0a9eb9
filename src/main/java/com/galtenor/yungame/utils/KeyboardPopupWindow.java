/*
 * Measures the soft keyboard with an invisible popup laid over the activity content. After show,
 * every layout pass of the popup's content takes the display height minus the bottom of the
 * visible window frame as the keyboard height. It passes that height with the current orientation
 * to the state listener, where 0 means closed. It then tells the rotation listener about the
 * display rotation when that differs from the last value seen. The caller sets both listeners, and
 * dismissAndClear drops them.
 */
package com.galtenor.yungame.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.galtenor.yungame.R;

public class KeyboardPopupWindow extends PopupWindow {
  private Activity activity;

  private View contentView;
  private View anchorView;

  private KeyboardStateListener stateListener;

  private DisplayRotationListener rotationListener;

  private int lastRotation;

  /**
   * These hold the last nonzero height measured in each orientation, and a closed keyboard leaves
   * them unchanged.
   */
  private int portraitHeight;
  private int landscapeHeight;

  public KeyboardPopupWindow(Activity activity) {
    super(activity);
    this.activity = activity;
    contentView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
        .inflate(R.layout.popupwindow, null, false);
    this.setContentView(contentView);
    this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    this.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
    anchorView = activity.findViewById(android.R.id.content);
    // Zero width keeps the popup from covering any content, while full height with ADJUST_RESIZE
    // lets its visible frame shrink when the keyboard opens.
    setWidth(0);
    setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
    contentView.getViewTreeObserver().addOnGlobalLayoutListener(
        new ViewTreeObserver.OnGlobalLayoutListener() {
          @Override
          public void onGlobalLayout() {
            if (contentView != null) {
              updateKeyboardHeight();
            }
          }
        });
  }

  private int getOrientation() {
    return activity.getResources().getConfiguration().orientation;
  }

  private int getDisplayRotation() {
    return activity.getWindowManager().getDefaultDisplay().getRotation();
  }

  private void updateKeyboardHeight() {
    Point realSize = new Point();
    activity.getWindowManager().getDefaultDisplay().getSize(realSize);
    Rect visibleRect = new Rect();
    contentView.getWindowVisibleDisplayFrame(visibleRect);
    int orientation = getOrientation();
    // For example, a 2000 pixel display with the visible frame ending at 1200 gives 800, and a
    // frame that reaches the bottom gives 0.
    int keyboardHeight = realSize.y - visibleRect.bottom;
    if (keyboardHeight == 0) {
      notifyStateChanged(0, orientation);
    } else {
      if (orientation == Configuration.ORIENTATION_PORTRAIT) {
        portraitHeight = keyboardHeight;
        notifyStateChanged(portraitHeight, orientation);
      } else {
        landscapeHeight = keyboardHeight;
        notifyStateChanged(landscapeHeight, orientation);
      }
    }
    notifyRotationChanged();
  }

  private void notifyStateChanged(int keyboardHeight, int orientation) {
    if (stateListener != null) {
      stateListener.onKeyboardStateChanged(keyboardHeight, orientation);
    }
  }

  private void notifyRotationChanged() {
    if (rotationListener != null) {
      int rotation = getDisplayRotation();
      // lastRotation starts at 0, so no callback fires until the rotation first differs from 0.
      if (rotation != lastRotation) {
        lastRotation = rotation;
        rotationListener.onDisplayRotationChanged(lastRotation);
      }
    }
  }

  public void show() {
    // Skipped while already showing or before the anchor is attached to a window, because a popup
    // needs a window token.
    if (!this.isShowing() && anchorView.getWindowToken() != null) {
      setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      showAtLocation(anchorView, Gravity.NO_GRAVITY, 0, 0);
    }
  }

  public void dismissAndClear() {
    // Listeners are cleared before dismissing, so any later layout pass finds nothing to notify.
    stateListener = null;
    rotationListener = null;
    dismiss();
  }

  public void setStateListener(KeyboardStateListener stateListener) {
    this.stateListener = stateListener;
  }

  public void setRotationListener(DisplayRotationListener listener) {
    this.rotationListener = listener;
  }

  public interface KeyboardStateListener {
    /**
     * 键盘状态回调
     *
     * @param height      键盘高度 open == 0 --> close
     * @param orientation 当前方向
     */
    void onKeyboardStateChanged(int height, int orientation);
  }

  public interface DisplayRotationListener {

    /**
     * 屏幕旋转方向变化回调
     *
     * @param rotation 旋转角度
     */
    void onDisplayRotationChanged(int rotation);
  }
}
