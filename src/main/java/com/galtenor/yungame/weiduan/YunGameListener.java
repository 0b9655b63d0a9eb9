/*
 * Callbacks for a running game stream: errors, delay, bitrate, frame rate, packet loss, messages,
 * time-limit expiry, success and teardown. Both game views take one in onCreate and in
 * setGameTime.
 */
package com.galtenor.yungame.weiduan;

import android.content.Intent;
import android.os.Bundle;

public interface YunGameListener {

  void onError(String msg);

  void onEchoDelay(int delay);

  void onBitrateChange(int kbps);

  void onYunGameFpsChange(int fps);

  void onYunGameLossPacketChange(int lossRate);

  void onYunGameMessageChange(Intent data);

  void onCustomizeMessageChange(String message);

  void onAsyncMessageChange(Bundle message, String key);

  void onYunGameTimeOver();

  void onSuccess();

  void onYunGameDestroy();
}
