/*
 * Exchanges broadcasts between this component and the rest of the app, with every action name
 * prefixed by the package name. The constructor registers a receiver for two incoming actions that
 * feeds a single listener. onDestroy unregisters that receiver, so it must run exactly once for
 * each instance. The two send methods broadcast outgoing actions that setPackage restricts to this
 * package.
 */
package com.galtenor.yungame.weiduan.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.galtenor.yungame.weiduan.beans.CustomMessage;

/**
 * 云游戏消息的收发
 */
public class YunGameMessage {
    //接收的广播，用于接收云游戏消息
    public static final String YUN_MESSAGE_CHANGE = ".yun.game.YUN_GAME_MESSAGE_CHANGE";
    //接收的广播，用于接收自定义消息
    public static final String YUN_CUSTOMIZE_MESSAGE_CHANGE = ".yun.game.YUN_CUSTOMIZE_MESSAGE_CHANGE";
    //发出的广播，用于发送activity的返回结果
    public static final String SEND_ACTIVITY_RESULT = ".action.send.activity.result";
    //发出的广播，用于发送自定义消息，数据存储在intent的extras中
    public static final String SEND_CUSTOMIZE_MESSAGE = ".action.send.customize.message";

    /**
     * Single listener; while it is null, received broadcasts are only logged.
     */
    private YunGameMessageListener listener;
    private final Context context;

    public YunGameMessage(Context context) {
        this.context = context;
        IntentFilter filter = new IntentFilter();
        // With package com.example.app, the action becomes
        // com.example.app.yun.game.YUN_GAME_MESSAGE_CHANGE.
        filter.addAction(context.getPackageName() + YUN_MESSAGE_CHANGE);
        filter.addAction(context.getPackageName() + YUN_CUSTOMIZE_MESSAGE_CHANGE);
        // From API 33 the receiver is registered as not exported; below it, senders must hold this
        // app's signature permission. Either way only this app can deliver to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(messageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(messageReceiver, filter, context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    public void setYunGameMessageListener(YunGameMessageListener listener) {
        this.listener = listener;
    }

    public void onDestroy() {
        // Calling this twice makes unregisterReceiver throw IllegalArgumentException, and no
        // messages arrive afterwards.
        context.unregisterReceiver(messageReceiver);
    }
    
    private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("lbclda:YGMessage", "onReceive : " + action);
            if (action != null && action.equals(YunGameMessage.this.context.getPackageName() + YUN_MESSAGE_CHANGE) && listener != null) {
                listener.onYunGameMessageChange(intent);
            }
            if (action != null && action.equals(YunGameMessage.this.context.getPackageName() + YUN_CUSTOMIZE_MESSAGE_CHANGE) && listener != null) {
                // The custom payload is the "content" string extra, passed on as null if it is
                // absent.
                String message = intent.getStringExtra("content");
                listener.onCustomizeMessageChange(message);
            }
        }
    };

    public void sendCustomizeMessageToYunGame(CustomMessage customMessage) {
        Log.d("lbclda:YGMessage", "sendCustomizeMessageToYunGame");
        Intent intent = new Intent(context.getPackageName() + SEND_CUSTOMIZE_MESSAGE);
        // All extras of the new intent are replaced by customMessage.data().
        intent.replaceExtras(customMessage.data());
        // Limits delivery to receivers in this same package.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
    
    public void sendActivityResult(Intent intent) {
        Log.d("lbclda:YGMessage", "sendActivityResult");
        // The caller's intent is changed in place: its action is overwritten and its package is
        // set to this app.
        intent.setAction(context.getPackageName() + SEND_ACTIVITY_RESULT);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
