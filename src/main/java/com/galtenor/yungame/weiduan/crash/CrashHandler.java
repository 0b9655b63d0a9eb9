/*
 * Registers itself as the process-wide default uncaught-exception handler the first time
 * getInstance is called, and keeps whichever handler was the default before. On a crash it sends a
 * ping message and starts a log upload. It then passes the throwable on to the earlier handler, or
 * kills the process if there was none.
 */
package com.galtenor.yungame.weiduan.crash;

import android.content.Context;
import android.os.Process;
import android.util.Log;

import com.galtenor.yungame.weiduan.report.LogReporter;
import com.galtenor.yungame.weiduan.report.PingReporter;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    public static final String TAG = "lbclda:CrashHandler";
    private static volatile CrashHandler instance;
    private final Context context;
    private final Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandler(Context context) {
        Log.d(TAG, "CrashHandler instance");
        if (context != null && context.getApplicationContext() != null) {
            this.context = context.getApplicationContext();
        } else {
            this.context = context;
        }
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The previous default was read just before this line, so chaining in uncaughtException
        // reaches that handler and not this object.
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public static CrashHandler getInstance(Context context) {
        if (instance == null) {
            synchronized (CrashHandler.class) {
                if (instance == null) {
                    instance = new CrashHandler(context);
                }
            }
        }
        return instance;
    }

    private void reportCrash(Thread thread, Throwable ex) {
        PingReporter pingReporter = PingReporter.getInstance(context);
        String crashMsg = "threadName : " + thread.getName() + "; EXCEPTION : "
                + ex.toString();
        Log.e(TAG, "crashMsg \uff1a " + crashMsg);
        pingReporter.reportYunMessage(10000, crashMsg);
        LogReporter.getInstance(context).reportLog(4);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.d(TAG, "uncaughtException : " + thread.getName() + " throwable:" + ex);
        reportCrash(thread, ex);
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        } else {
            // With no earlier handler nothing else ends the process, so it is killed here and
            // exit(1) follows.
            Process.killProcess(Process.myPid());
            System.exit(1);
        }
    }
}
