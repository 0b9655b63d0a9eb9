/*
 * On construction, registers a broadcast receiver for two actions prefixed with the package name
 * and forwards them to YunGameHost. The activity-result action passes the whole intent, and the
 * customize-message action passes only its extras. The receiver stays registered until unregister
 * is called on the same context. Calling unregister a second time throws.
 */
package com.galtenor.yungame.weiduan.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.galtenor.yungame.weiduan.YunGameHost;

/**
 * 注册广播，监听需要发送给云游戏的结果或消息
 */
public class SendActionReceiver {
    private final Context context;
    private final YunGameHost host;

    public SendActionReceiver(Context context, YunGameHost host) {
        this.context = context;
        this.host = host;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(context.getPackageName() + ".action.send.activity.result");
        intentFilter.addAction(context.getPackageName() + ".action.send.customize.message");
        // Only this app may send these: not exported from API 33, held to this app's signature
        // permission below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, intentFilter, context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("lbclda:YGSendReceiver", "onReceive :" + action);
            // Matched against the same package-prefixed strings used at registration; unrelated
            // actions are ignored.
            if (action != null && action.equals(SendActionReceiver.this.context.getPackageName() + ".action.send.activity.result")) {
                host.sendActivityResult(intent);
            }
            if (action != null && action.equals(SendActionReceiver.this.context.getPackageName() + ".action.send.customize.message")) {
                host.sendCustomizeMessageToYunGame(intent.getExtras());
            }
        }
    };

    public void unregister() {
        context.unregisterReceiver(receiver);
    }
}
