/*
 * Both methods send an implicit broadcast. Its action is the host's package name plus a constant,
 * and its package is the host's own, so only receivers inside that app get it.
 */
package com.galtenor.yungame.weiduan.utils;

import android.content.Context;
import android.content.Intent;

import com.galtenor.yungame.weiduan.model.YunGameMessage;

/**
 * Hands messages from the cloud game on to the host app, as the broadcasts that YunGameMessage
 * receives: a custom message as "content", an activity request with its extras.
 */
public class AppMessageUtils {

    public static void handleAppMessage(Context context, String message) {
        Intent broadcast = new Intent(context.getPackageName() + YunGameMessage.YUN_CUSTOMIZE_MESSAGE_CHANGE);
        broadcast.putExtra("content", message);
        broadcast.setPackage(context.getPackageName());
        context.sendBroadcast(broadcast);
    }

    /** A null intent (one that couldn't be parsed) is dropped. */
    public static void handleAppMessage(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        // The copy keeps the parsed intent's extras and data and leaves the caller's intent
        // unchanged.
        Intent broadcast = new Intent(intent);
        broadcast.setAction(context.getPackageName() + YunGameMessage.YUN_MESSAGE_CHANGE);
        // A component would make the broadcast explicit to one class; clearing it lets the action
        // pick the receivers.
        broadcast.setComponent(null);
        broadcast.setPackage(context.getPackageName());
        context.sendBroadcast(broadcast);
    }
}
