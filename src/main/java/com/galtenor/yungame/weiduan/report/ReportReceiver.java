/*
 * Listens for three app broadcasts, about dialog clicks, peak download speed and download
 * progress, and turns each one into a report call. The constructor registers the receiver at once
 * and also sends any net speed saved earlier. The receiver stays registered until unregister is
 * called.
 */
package com.galtenor.yungame.weiduan.report;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.util.Log;

import com.galtenor.yungame.weiduan.utils.ApiRequests;
import com.galtenor.yungame.weiduan.utils.CloudUtils;
import com.galtenor.yungame.weiduan.utils.PreferenceUtils;

public class ReportReceiver {
    private final Context context;
    /**
     * Limits the size report to once per instance; a new ReportReceiver will send it again.
     */
    private boolean nameSizeReported = false;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Action names carry the package name, so broadcasts that share only the suffix do not
            // match.
            if (action != null && action.equals(ReportReceiver.this.context.getPackageName() + ".action.dialog.behavior")) {
                int dialogType = intent.getIntExtra("dialogType", 0);
                int clickType = intent.getIntExtra("clickType", 0);
                ApiRequests.reportDialog(ReportReceiver.this.context, dialogType, clickType);
            }
            if (action != null && action.equals(ReportReceiver.this.context.getPackageName() + ".action.downloadcomponent.speed.max")) {
                long speed = intent.getLongExtra("max", 0);
                // The speed is divided by 1024 before sending, then the saved value is reset so
                // reportNetSpeedIfNeed does not send it again.
                ApiRequests.reportUserSpeed(ReportReceiver.this.context, speed / 1024);
                CloudUtils.resetNetSpeed(context);
            }
            if (action != null && action.equals(ReportReceiver.this.context.getPackageName() + ".action.downloadcomponent.downloaded")) {
                long downloadSize = intent.getLongExtra("downloaded", 0);
                long length = intent.getLongExtra("size", 0);
                // For example, 45 of 100 gives 45. Without a size yet, progress is 0.
                int progress = length > 0 ? (int) (((float) downloadSize / (float) length) * 100) : 0;
                // Reports only when progress moves at least 10 points from the last stored value,
                // then rounds down to a multiple of 10. For example, with 30 stored and 47 now, 40
                // is sent and stored; with 38 now, the gap is 8 and nothing is sent.
                if (Math.abs(progress - PreferenceUtils.getInt(context, "key_pre_report_progress", 0)) >= 10) {
                    progress = (progress / 10) * 10;
                    ApiRequests.reportDownloadProgress(context, progress, PreferenceManager.getDefaultSharedPreferences(ReportReceiver.this.context).getInt("downloadTime", 0), length);
                    PreferenceUtils.putValue(context, "key_pre_report_progress", progress);
                }
                if (!nameSizeReported && length > 0) {
                    ApiRequests.reportNameSize(ReportReceiver.this.context, length);
                    nameSizeReported = true;
                }
            }
        }
    };

    public ReportReceiver(Context context) {
        this.context = context;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(context.getPackageName() + ".action.dialog.behavior");
        intentFilter.addAction(context.getPackageName() + ".action.downloadcomponent.speed.max");
        intentFilter.addAction(context.getPackageName() + ".action.downloadcomponent.downloaded");
        context.registerReceiver(receiver, intentFilter);
        reportNetSpeedIfNeed(context);
    }

    /**
     * Sends a saved speed only when it is above zero, then resets it so the same value is not
     * reported twice.
     */
    public void reportNetSpeedIfNeed(Context context) {
        long speed = CloudUtils.getSavedNetSpeed(context);
        Log.d("lbclda:ReportReceiver", "reportNetSpeedIfNeed : " + speed);
        if (speed > 0) {
            ApiRequests.reportUserSpeed(this.context, speed / 1024);
            CloudUtils.resetNetSpeed(context);
        }
    }

    /**
     * Undoes the constructor's registration; Android throws IllegalArgumentException if the
     * receiver is unregistered a second time.
     */
    public void unregister() {
        context.unregisterReceiver(receiver);
    }
}
