/*
 * Supplies a device token kept in default shared preferences, creating a random UUID on first use;
 * a preference flag can switch it to a fixed constant instead.
 */
package com.galtenor.yungame.token;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.UUID;

public class DeviceTokenProvider {
    /**
     * 生成设备唯一标识
     * 每个设备保证生成一个不变得标识, 类似于session,并且保存到preference中
     * @return Device token
     */
    public static String getToken(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Invalid context: " + context);
        }

        // Locking on the class stops two concurrent first calls from each creating and saving a
        // different UUID.
        synchronized (DeviceTokenProvider.class) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            String token;
            boolean useFixedToken = prefs.getBoolean("pref_fixed_token", false);
            if (useFixedToken) {
                token = "123456789";
            } else {
                token = prefs.getString("pref_token", "");
            }
            // Reached only when no token is stored and the fixed flag is off; later calls read the
            // saved value back.
            if (TextUtils.isEmpty(token)) {
                token = UUID.randomUUID().toString();
                prefs.edit().putString("pref_token", token).apply();
            }
            return token;
        }
    }
}
