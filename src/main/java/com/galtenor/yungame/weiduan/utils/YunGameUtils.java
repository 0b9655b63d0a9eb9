/*
 * Supplies a device identifier: a preference override when Settings.enabled, otherwise
 * Secure.ANDROID_ID. When the system returns null, a random 32-hex-character UUID is used and
 * saved through PreferenceUtils, so later calls return the same value.
 */
package com.galtenor.yungame.weiduan.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings.Secure;
import android.util.Log;

import com.galtenor.yungame.weiduan.config.Settings;

import java.util.UUID;

public class YunGameUtils {
    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        String uuid;
        // When Settings.enabled, a non-empty "pref_uuid" in the default preferences replaces the
        // device id. A null or empty value falls through to the system id.
        if (Settings.enabled) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            uuid = preferences.getString("pref_uuid", null);
            if (uuid != null && !uuid.isEmpty()) {
                return uuid;
            }
        }
        // An empty but non-null ANDROID_ID is returned as is; only null triggers the fallback.
        uuid = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
        if (uuid == null) {
            Log.w("YunGameUtils", "get system android id is null, random generate uuid as androidId");
            uuid = PreferenceUtils.getString(context, "randomAndroidId", null);
            if (uuid == null) {
                // Generated once and saved under "randomAndroidId", so later calls with a null
                // system id read it back. If the commit fails, the next call makes a new value.
                uuid = UUID.randomUUID().toString().replace("-", "");
                PreferenceUtils.putValue(context, "randomAndroidId", uuid);
            }
        }
        Log.i("YunGameUtils", "uuid : " + uuid);
        return uuid;
    }
}
