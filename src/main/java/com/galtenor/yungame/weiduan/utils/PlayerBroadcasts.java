/*
 * Sends Intent broadcasts about playback events: two stuck-tip notices and a bitrate change. The
 * bitrate change carries the new value under KEY_BITRATE. No package is set on these intents, so
 * any receiver registered for a matching action gets them.
 */
package com.galtenor.yungame.weiduan.utils;

import android.content.Context;
import android.content.Intent;

public class PlayerBroadcasts {
    public static final String ACTION_STUCK_TIP_DOWNLOAD = "com.excellience.yungame.STUCK_TIP_DOWNLOAD";
    public static final String ACTION_BITRATE_CHANGE = "com.excellience.yungame.BITRATE_CHANGE";
    public static final String KEY_BITRATE = "bitrate";

    public static void sendStuckTipDownload(Context context) {
        context.sendBroadcast(new Intent(ACTION_STUCK_TIP_DOWNLOAD));
    }

    /**
     * Receivers read the value with getIntExtra(KEY_BITRATE, default).
     */
    public static void sendBitrateChange(Context context, int bitrate) {
        Intent intent = new Intent(ACTION_BITRATE_CHANGE);
        intent.putExtra(KEY_BITRATE, bitrate);
        context.sendBroadcast(intent);
    }

    public static final String ACTION_STUCK_TIP = "com.excellience.yungame.ACTION_STUCK_TIP";

    public static void sendStuckTip(Context context) {
        context.sendBroadcast(new Intent(ACTION_STUCK_TIP));
    }
}
