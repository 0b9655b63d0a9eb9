/*
 * Provides static helpers for network state, backend URLs, channel and cloud ids, screen
 * orientation, fake device ids, the download-error broadcast, and a saved network speed. Debug
 * builds can override the backend URL, channel id and cloud id through default shared preferences,
 * and the override wins only when it is set or non-zero. Otherwise the ids come from manifest
 * meta-data, with the cloud id falling back to the channel id. The fake-id helpers keep a set of
 * random ids in preferences: getFakeAndroidId tops the set up, saves it, then reads it back by
 * index and caches the pick in a static field for the rest of the process.
 */
package com.galtenor.yungame.weiduan.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import com.galtenor.yungame.weiduan.config.Settings;
import com.galtenor.yungame.weiduan.report.LogReporter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class CloudUtils {

    public static boolean isNetworkConnected(Context context) {
        // getActiveNetworkInfo returns null when no network is active, which counts as not
        // connected.
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // True only for a connected active network of Wi-Fi type; mobile data and other types give
        // false.
        return networkInfo != null && networkInfo.isConnected()
                && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The inner-network address is only reachable from debug builds with the preference enabled.
     * The pref_backend_url setting, when set, replaces both the base and the upload URL.
     */
    public static String getBaseUrl(Context context) {
        // The backend override applies in every build, not only in debug, because it is read
        // outside the Settings.DEBUG check.
        String backendUrl = getBackendUrl(context);
        if (!backendUrl.isEmpty()) {
            return backendUrl;
        }
        boolean debugInner = false;
        if (Settings.DEBUG) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            debugInner = preferences.getBoolean("pref_use_inner_network", false);
        }
        if (debugInner) {
            return "http://10.0.0.117:9091/";
        }
        return "https://sdk.cloudgame.example/";
    }

    public static String getApiUrl(Context context) {
        // Unlike getBaseUrl, this address has no inner-network option; only the backend override
        // can change it.
        String backendUrl = getBackendUrl(context);
        if (!backendUrl.isEmpty()) {
            return backendUrl;
        }
        return "https://api.cloudgame.example/";
    }

    private static String getBackendUrl(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("pref_backend_url", "");
    }

    public static int getRotation(Activity act) {
        // Returns the display's rotation constant, which feeds the rotation argument of
        // getNaturalWidth and getNaturalHeight.
        return act.getWindowManager().getDefaultDisplay()
                .getRotation();
    }

    public static List<String> parseList(String str) {
        List<String> result = new ArrayList<>();
        // Drops the first and last characters and splits what remains on commas; "[a,b]" gives
        // ["a", "b"]. Items are not trimmed one by one, so "[a, b]" gives "a" and " b", and any
        // string of three characters or fewer gives an empty list.
        if (str != null && !str.isEmpty() && str.length() > 3) {
            result.addAll(Arrays.asList(str.substring(1, str.length() - 1).trim()
                    .split(",")));
        }
        return result;
    }

    public static int getChannelId(Context context) {
        int chid = 0;
        if (Settings.DEBUG) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // A preference value of 0 counts as unset, so the manifest value is used.
            chid = preferences.getInt("pref_chid", 0);
        }
        if (chid == 0) {
            chid = getMetaChannelId(context);
        }
        return chid;
    }

    public static int getMetaChannelId(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            // A missing "MainChId" key reads as 0, while a missing meta-data bundle or a failed
            // package lookup ends in the RuntimeException below.
            return appInfo.metaData.getInt("MainChId");
        } catch (Exception e) {
            throw new RuntimeException("No meta-data MainChId found in manifest");
        }
    }

    public static int getCloudId(Context context) {
        Log.d("lbclda:Utils", "getLBCloudId");
        int lbCloudId = 0;
        if (Settings.DEBUG) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            lbCloudId = preferences.getInt("pref_cloud", 0);
        }
        if (lbCloudId == 0) {
            lbCloudId = getMetaCloudId(context);
        }
        return lbCloudId;
    }

    public static int getMetaCloudId(Context context) {
        int lbCloudId = 0;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            // Errors here are only logged; a missing or zero id falls back to the channel id,
            // which can still throw.
            lbCloudId = appInfo.metaData.getInt("LBCloudId");
            Log.d("lbclda:Utils", "getLBCloudId:" + lbCloudId);
        } catch (Exception e) {
            Log.d("lbclda:Utils", "getLBCloudId e:" + e);
        }
        if (lbCloudId == 0) {
            lbCloudId = getMetaChannelId(context);
        }
        return lbCloudId;
    }

    public static void showDownloadDialog(Context context, String errorMsg) {
        Log.d("lbclda:Utils", "enterDownloadDialog:" + errorMsg);
        Intent intent = new Intent();
        // The action is prefixed with the package name, so the broadcast is built for receivers
        // that listen for this app's action.
        intent.setAction(context.getPackageName() + ".action.SHOW_DOWNLOAD");
        intent.putExtra("enableReturnGame", 2);
        SimpleDateFormat format = new SimpleDateFormat("MM月dd日HH:mm:ss");
        // The message gets a month, day and time stamp; a null message becomes the text "null"
        // before the stamp.
        intent.putExtra("errorMsg", (errorMsg + ":" + format.format(new Date())).trim());
        context.sendBroadcast(intent);

        // Every dialog request also triggers a log report with type 1.
        LogReporter.getInstance(context).reportLog(1);
    }

    public static void showDownloadDialogDetail(Context context, String errorMsg, String errorDetailMsg) {
        Log.d("lbclda:Utils", "enterDownloadDialog:" + errorMsg);
        Intent intent = new Intent();
        intent.setAction(context.getPackageName() + ".action.SHOW_DOWNLOAD");
        intent.putExtra("enableReturnGame", 2);
        SimpleDateFormat format = new SimpleDateFormat("MM月dd日HH:mm:ss");
        intent.putExtra("errorMsg", (errorMsg + ":" + format.format(new Date())).trim());
        // The detail text gets the same timestamp after ";TIME=" and is not trimmed.
        intent.putExtra("errorDetailMsg", errorDetailMsg +";TIME=" + format.format(new Date()));
        context.sendBroadcast(intent);

        LogReporter.getInstance(context).reportLog(1);
    }

    /**
     * Fake id picked on the first call of getFakeAndroidId and returned unchanged after that.
     */
    private static String cachedFakeAndroidId;

    public static String getFakeAndroidId(Context context) {
        if (cachedFakeAndroidId != null) {
            return cachedFakeAndroidId;
        }
        Set<String> oldIdList = loadFakeIdList(context);
        int oldUserCount = DebugUtils.getOldUserNumber(context);
        // When the configured old-user count exceeds the number of stored ids, the set is topped
        // up first. With a count of 5 and 2 stored ids, diffCount is 3 and the loop runs four
        // times; duplicates collapse in the set.
        int diffCount = oldUserCount - oldIdList.size();
        if (diffCount > 0) {
            long seedBase = System.currentTimeMillis() + 1000000;
            Random random = new Random(seedBase);
            for (int i = 0; i <= diffCount; i++) {
                long nextLong = random.nextLong();
                oldIdList.add(String.valueOf(nextLong));
            }
            saveFakeIdList(context, oldIdList);
        }
        // A different seed from the top-up generator; the index lies in the range 0 to
        // oldUserCount - 1.
        long seedBase = System.currentTimeMillis() + oldUserCount;
        Random random = new Random(seedBase);
        int nextInt = random.nextInt(oldUserCount);
        // The index is applied to the list rebuilt from the stored set, so which id it picks
        // follows the HashSet iteration order, not the order the ids were added.
        cachedFakeAndroidId = getFakeIdAt(context, nextInt);
        return cachedFakeAndroidId;
    }

    /**
     * The height in the natural orientation: the width when the rotation is a quarter turn (1 or
     * 3), the height otherwise. A negative odd rotation gives a remainder of -1 and picks height.
     */
    public static int getNaturalHeight(int width, int height, int rotation) {
        if (rotation % 2 == 1) {
            return width;
        } else {
            return height;
        }
    }

    /**
     * The width in the natural orientation, by the same rule as getNaturalHeight.
     */
    public static int getNaturalWidth(int width, int height, int rotation) {
        if (rotation % 2 == 1) {
            return height;
        } else {
            return width;
        }
    }

    public static String generateRandomId() {
        // The seed is the current time in milliseconds, so two calls within the same millisecond
        // return the same id.
        long currentTimeMillis = System.currentTimeMillis();
        Random random = new Random(currentTimeMillis);
        long nextLong = random.nextLong();
        return String.valueOf(nextLong);
    }

    /**
     * Fake AndroidId/DeviceID
     */
    public static void saveFakeIdList(Context context, Set<String> fakeIdList) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the loadFakeIdList call that follows already sees the new set.
        preferences.edit().putStringSet("fake_android_id_list", fakeIdList).apply();
    }

    public static Set<String> loadFakeIdList(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> def = new HashSet<>();
        // A copy: the set that preferences hand out must not be changed, or a save of it is lost.
        return new HashSet<>(preferences.getStringSet("fake_android_id_list", def));
    }

    public static String getFakeIdAt(Context context, int index) {
        Set<String> list = loadFakeIdList(context);
        List<String> idList = new ArrayList<>(list);
        // The index must be below the number of stored ids, or get throws.
        return idList.get(index);
    }

    public static long getSavedNetSpeed(Context context) {
        // A separate preferences file opened in multi-process mode; -1 means no speed has been
        // saved.
        SharedPreferences preferences = context.getSharedPreferences("lebian_max_speed", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        return preferences.getLong("net_speed", -1);
    }

    public static void resetNetSpeed(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("lebian_max_speed", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        // Writing -1 brings the stored value back to the "nothing saved" state read by
        // getSavedNetSpeed.
        preferences.edit().putLong("net_speed", -1).apply();
    }

    public static String getAppName(Context context) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        // The label comes from the app's own application info, so it names the host package, not a
        // specific game.
        String appName = pm.getApplicationLabel(applicationInfo).toString();
        return appName;
    }
}
