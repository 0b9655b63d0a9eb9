/*
 * Puts an activity into sticky immersive fullscreen by setting system UI flags on its decor view.
 * A listener on that view applies the flags again whenever the system reports that the fullscreen
 * flag was cleared.
 */
package com.galtenor.yungame.utils;

import android.app.Activity;
import android.view.View;

/**
 * 沉浸式模式
 */
public class ImmersiveMode {

  public static void enableImmersive(Activity activity) {
    if (activity == null) {
      throw new IllegalArgumentException("Invalid activity");
    }
    final View rootView = activity.getWindow().getDecorView();
    applyImmersiveFlags(rootView);
    rootView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
      @Override
      public void onSystemUiVisibilityChange(int visibility) {
        // A cleared fullscreen bit means the status bar is showing again, so the full flag set is
        // reapplied.
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
          applyImmersiveFlags(rootView);
        }
      }
    });
  }

  private static void applyImmersiveFlags(View view) {
    int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_FULLSCREEN
        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    view.setSystemUiVisibility(flags);
  }
}
