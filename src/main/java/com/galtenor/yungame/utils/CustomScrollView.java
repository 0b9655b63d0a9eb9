/*
 * A ScrollView whose scrolling can be switched off at runtime through setEnableScroll, and every
 * constructor starts it enabled.
 */
package com.galtenor.yungame.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {
  private boolean scrollEnabled;

  public CustomScrollView(Context context) {
    super(context);
    scrollEnabled = true;
  }

  public CustomScrollView(Context context, AttributeSet attrs) {
    super(context, attrs);
    scrollEnabled = true;
  }

  public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    scrollEnabled = true;
  }

  public void setEnableScroll(boolean enabled) {
    scrollEnabled = enabled;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    // When scrolling is disabled, returning false here means the view never takes a gesture away
    // from its children.
    if (scrollEnabled) {
      return super.onInterceptTouchEvent(ev);
    }
    return false;
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    // When disabled, the view reports touches as unhandled, so a drag never scrolls it.
    if (scrollEnabled) {
      return super.onTouchEvent(ev);
    }
    return false;
  }
}
