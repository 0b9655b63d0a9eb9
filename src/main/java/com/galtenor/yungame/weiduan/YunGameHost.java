/*
 * Lets a game view expose its drawing Surface and Context, and accept custom messages and activity
 * results.
 */
package com.galtenor.yungame.weiduan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Surface;

public interface YunGameHost {

  Surface getViewSurface();

  void sendCustomizeMessageToYunGame(Bundle data);

  void sendActivityResult(Intent data);

  Context getContext();
}
