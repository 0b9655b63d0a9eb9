/*
 * Reads debug switches and tuning numbers from the app's default SharedPreferences. Each call
 * looks them up again, so a value saved by other code is seen on the next call. The two boolean
 * modes are also gated by Settings.enabled, while the numbers are returned as stored.
 */
package com.galtenor.yungame.weiduan.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.galtenor.yungame.weiduan.config.Settings;

public class DebugUtils {
    public static boolean isAutoTestMode(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key reads as false, so the mode stays off until the preference is set.
        boolean autoDebug = preferences.getBoolean("pref_auto_test_mode", false);
        Log.d("DebugUtils", "autoDebug:" + autoDebug);
        // The mode is on only when both the preference and Settings.enabled are true.
        return autoDebug && Settings.enabled;
    }

    public static boolean isNewUserMode(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean newUserMode = preferences.getBoolean("pref_new_user_mode", false);
        Log.d("DebugUtils", "newUserMode:" + newUserMode);
        // Same gating as isAutoTestMode: the stored flag counts only while Settings.enabled is
        // true.
        return newUserMode && Settings.enabled;
    }

    /**
     * Unlike the two mode checks, these values do not depend on Settings.enabled. The defaults
     * are 270 and 1000.
     */
    public static int getReleaseTime(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getInt("pref_release_time", 270);
    }

    public static int getOldUserNumber(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // SharedPreferences.getInt throws ClassCastException if this key was stored with a non-int
        // type.
        int oldUserNumber = preferences.getInt("pref_old_user_number", 1000);
        Log.d("DebugUtils", "oldUserNumber:" + oldUserNumber);
        return oldUserNumber;
    }
}
