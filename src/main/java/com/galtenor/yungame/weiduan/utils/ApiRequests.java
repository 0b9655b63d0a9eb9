/*
 * Sends device, network, download and play statistics to relative backend paths and fetches server
 * data such as IPs, ports, game configuration and A/B lists. Almost every method fills a string
 * map, passes it through buildParams to add the shared identity keys, and sends it with an
 * anonymous HttpRequest. Methods that return a Response hand back execute().getResult(); the void
 * reporters call execute() and never read the result. The static cachedUuid is shared by all
 * requests in the process. uploadLogcat sends a file through ZipRequest instead, and startPing
 * hands off to UdpLatencyTask, whose PlayPingCallback posts the measured pings later.
 */
package com.galtenor.yungame.weiduan.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.galtenor.yungame.weiduan.ab.AbTestManager;
import com.galtenor.yungame.weiduan.beans.config.YunGame;
import com.galtenor.yungame.weiduan.beans.config.YunGameAccount;
import com.galtenor.yungame.weiduan.beans.stuck.StuckInfo;
import com.galtenor.yungame.weiduan.config.Settings;
import com.galtenor.yungame.weiduan.request.HttpRequest;
import com.galtenor.yungame.weiduan.request.Response;
import com.galtenor.yungame.weiduan.request.ZipRequest;
import com.galtenor.yungame.weiduan.task.UdpLatencyTask;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ApiRequests {

    /**
     * Device id sent as "uuid"; filled lazily by buildParams and kept for the life of the process
     * except in the normal-user path, which refreshes it on every call.
     */
    private static String cachedUuid;

    @SuppressLint("HardwareIds")
    public static Response<String> login(Context context) {
        Log.d("lbclda", "loginYunGame");
        Map<String, String> params = new HashMap();
        // On an emulator the detected emulator name is sent as both brand and model, so the real
        // build values are not reported.
        if (EmulatorDetector.isEmulator()) {
            params.put("brand", EmulatorDetector.getEmulatorName());
            params.put("model", EmulatorDetector.getEmulatorName());
        } else {
            params.put("brand", DeviceInfo.getBrand());
            params.put("model", DeviceInfo.getModel());
        }
        params.put("androidVer", DeviceInfo.getRelease());
        // netType: 0 = no network, 1 = wifi, 2 = other
        if (CloudUtils.isNetworkConnected(context)) {
            if (CloudUtils.isWifiConnected(context)) {
                params.put("netType", String.valueOf(1));
            } else {
                params.put("netType", String.valueOf(2));
            }
        } else {
            params.put("netType", String.valueOf(0));
        }
        // The login map goes through buildParams like the others, so it also carries chid, uuid,
        // cloud_id, package_name, sdkver and ab.
        return new HttpRequest(context, "api/login", buildParams(context, params)) {
        }.execute().getResult();
    }

    public static Response<String> getAllIp(Context context) {
        return new HttpRequest(context, "api/get-all-ip", buildParams(context)) {
        }.execute().getResult();
    }

    public static Response<String> firstSetRegion(Context context, Map<String, String> params) {
        return new HttpRequest(context, "api/firstset-region", buildParams(context, params)) {
        }.execute().getResult();
    }

    public static void reportPosition(Context context, Map<String, String> params) {
        new HttpRequest(context, "api/position", buildParams(context, params)) {
        }.execute();
    }

    public static Response<String> getPort(Context context, Map<String, String> params) {
        // buildParams adds its keys to the caller's map and returns that same map, so request and
        // params are one object and the caller sees the added keys.
        Map<String, String> request = buildParams(context, params);
        if (Settings.DEBUG) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String debugIp = preferences.getString("pref_debug_ip", null);
            // A null or empty debug IP sends no "debugip" key, while "debug_room" is always sent
            // in debug builds, as "1" or "0".
            if (debugIp != null && !debugIp.isEmpty()) {
                request.put("debugip", debugIp);
            }
            boolean debugRoom = preferences.getBoolean("pref_debug_room", false);
            request.put("debug_room", String.valueOf(debugRoom ? 1 : 0));
        }
        return new HttpRequest(context, "api/get-port", request) {
        }.execute().getResult();
    }

    public static Response<String> getGameConf(Context context) {
        // An empty map gives the same request as buildParams(context): only the common keys are
        // sent.
        Map<String, String> params = new HashMap<>();
        return new HttpRequest(context, "api/get-game-conf", buildParams(context, params)) {
        }.execute().getResult();
    }

    public static void reportDownloadTime(Context context, int time) {
        Map<String, String> params = new HashMap<>();
        params.put("download_time", String.valueOf(time));
        new HttpRequest(context, "api/download-time", buildParams(context, params)) {
        }.execute();
    }

    public static void reportDownloadLog(Context context) {
        Map<String, String> params = new HashMap<>();
        new HttpRequest(context, "api/download-log", buildParams(context, params)) {
        }.execute();
    }

    public static void reportInstall(Context context, YunGame yunGame) {
        // A null game sends nothing and throws nothing.
        if (yunGame != null) {
            Map<String, String> params = new HashMap<>();
            params.put("dir", yunGame.getDir());
            params.put("dirid", String.valueOf(yunGame.getDirId()));
            new HttpRequest(context, "api/install-log", buildParams(context, params)) {
            }.execute();
        }
    }

    public static void reportStuck(Context context, StuckInfo stuckInfo) {
        // A null stuck report is skipped; otherwise the bitrate, both RTT averages, loss and stuck
        // type are sent as strings.
        if (stuckInfo != null) {
            Map<String, String> params = new HashMap<>();
            params.put("bitrate", String.valueOf(stuckInfo.getCurrentBitrate()));
            params.put("avgrtt", String.valueOf(stuckInfo.getAvgRtt()));
            params.put("avgloss", String.valueOf(stuckInfo.getAvgLoss()));
            params.put("avgrtt2", String.valueOf(stuckInfo.getAvgRtt2()));
            params.put("stucktype", String.valueOf(stuckInfo.getStuckType()));
            new HttpRequest(context, "api/report-stuck", buildParams(context, params)) {
            }.execute();
        }
    }

    public static Response<String> getNetStuck(Context context) {
        return new HttpRequest(context, "api/net-stuck", buildParams(context)) {
        }.execute().getResult();
    }

    /**
     * Shortcut for a request that has no keys of its own; the A/B branch list is still attached.
     */
    public static Map<String, String> buildParams(Context context) {
        return buildParams(context, null, true);
    }

    public static Map<String, String> buildParams(Context context, Map<String, String> params) {
        // Same as the three-argument form with report set to true, so "ab" is added.
        return buildParams(context, params, true);
    }

    @SuppressLint("HardwareIds")
    public static Map<String, String> buildParams(Context context, Map<String, String> params, boolean report) {
        if (params == null) {
            params = new HashMap<>();
        }
        int chId = CloudUtils.getChannelId(context);
        params.put("chid", String.valueOf(chId));
        // In auto-test mode the id is chosen once and kept: a stored fake id, or a fresh random
        // one in new-user mode. Whichever branch fills cachedUuid first wins, so an id cached
        // earlier in the normal path is kept too.
        if (DebugUtils.isAutoTestMode(context)) {
            if (!DebugUtils.isNewUserMode(context)) {
                if (cachedUuid == null) {
                    cachedUuid = CloudUtils.getFakeAndroidId(context);
                }
            } else {
                if (cachedUuid == null) {
                    cachedUuid = CloudUtils.generateRandomId();
                }
            }
        } else {
            if (!DebugUtils.isNewUserMode(context)) {
                // Normal mode reads the real id on every call and overwrites the cache, so a value
                // cached by the new-user branch is replaced once new-user mode is off.
                cachedUuid = YunGameUtils.getAndroidId(context);
            } else {
                if (cachedUuid == null) {
                    cachedUuid = CloudUtils.generateRandomId();
                }
            }
        }
        int lbCloudId = CloudUtils.getCloudId(context);
        params.put("uuid", cachedUuid);
        params.put("cloud_id", String.valueOf(lbCloudId));
        Log.d("lbclda", "uuid:" + cachedUuid + " chid:" + chId + " cloud_id:" + lbCloudId);
        String packageName = context.getPackageName();
        // Debug builds may report another package name from preferences; without that preference
        // the real package name is kept.
        if (Settings.DEBUG) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            packageName = preferences.getString("pref_package_name", packageName);
        }
        params.put("package_name", packageName);
        params.put("sdkver", String.valueOf(70602));
        // Only getAbList passes false, so only that request goes out without the current branch
        // list.
        if(report){
            params.put("ab", AbTestManager.getInstance(context).getBranchNameListStr());
        }
        return params;
    }

    public static void reportBehaviour(Context context, int actionType, String name) {
        Map<String, String> params = new HashMap<>();
        params.put("action_type", String.valueOf(actionType));
        // The name is encoded with the platform default charset; Base64.DEFAULT wraps long output
        // and ends it with a newline. A null name throws.
        params.put("data", Base64.encodeToString(name.getBytes(), Base64.DEFAULT));
        new HttpRequest(context, "api/sdk-behaviour", buildParams(context, params)) {
        }.execute();
    }

    public static void reportDialog(Context context, int type, int clickButton) {
        Map<String, String> params = new HashMap<>();
        params.put("dialog_type", String.valueOf(type));
        params.put("click_type", String.valueOf(clickButton));
        new HttpRequest(context, "api/dialog-statistic", buildParams(context, params)) {
        }.execute();
    }

    public static void reportUserSpeed(Context context, long speed) {
        Map<String, String> params = new HashMap<>();
        params.put("net_speed", String.valueOf(speed));
        new HttpRequest(context, "api/user-speed", buildParams(context, params)) {
        }.execute();
    }

    public static Response<String> uploadLogcat(Context context, File file) {
        // The file upload skips buildParams, so none of the common identity keys are attached
        // here.
        Response response = new ZipRequest(context, "upload/logcat", file).execute().getResult();
        return response;
    }

    public static void reportDownloadSuspend(Context context, String errorMsg, int errorType) {
        Map<String, String> params = new HashMap<>();
        // A null or empty message omits the "error" key; a 300-character message is sent as its
        // first 252 characters.
        if (errorMsg != null && !errorMsg.isEmpty()) {
            if (errorMsg.length() > 253) {
                errorMsg = errorMsg.substring(0, 252);
            }
            params.put("error", errorMsg);
        }
        // -1 means no error type, and the "err_type" key is then left out.
        if (errorType != -1) {
            params.put("err_type", String.valueOf(errorType));
        }
        new HttpRequest(context, "api/download-suspend", buildParams(context, params)) {
        }.execute();
    }

    public static void startPing(Context context, YunGame yunGame, YunGameAccount accountInfo) {
        // The IP is wrapped in double quotes before being handed to the latency task; yunGame and
        // accountInfo must be non-null. The results reach PlayPingCallback, which posts them to
        // api/play-ping.
        new UdpLatencyTask("\"" + yunGame.getIp() + "\"", accountInfo.getRegionId(), 3, 400)
                .setCallback(new PlayPingCallback(yunGame, context))
                .execute();
    }

    public static void reportDownloadProgress(Context context, int progress, int second, long downloadSize) {
        Map<String, String> params = new HashMap<>();
        params.put("progress", String.valueOf(progress));
        params.put("time", String.valueOf(second));
        params.put("total", String.valueOf(downloadSize));
        new HttpRequest(context, "api/download-progress", buildParams(context, params)) {
        }.execute();
    }

    public static Response<String> getAbList(Context context, String cacheJson) {
        Map<String, String> params = new HashMap<>();
        // The cached JSON is sent only when it is non-empty; otherwise the request carries just
        // the common keys.
        if (cacheJson != null && !cacheJson.isEmpty()) {
            params.put("abList", cacheJson);
        }
        // the current ab branch list is not attached to this request
        return new HttpRequest(context, "api/ab-list", buildParams(context, params, false)) {
        }.execute().getResult();
    }

    public static Response<String> getTmpIp(Context context) {
        return new HttpRequest(context, "api/get-tmp-ip", buildParams(context)) {
        }.execute().getResult();
    }

    public static Response<String> reportTmpPing(Context context, Map<String, String> params) {
        return new HttpRequest(context, "api/report-tmp-ping", buildParams(context, params)) {
        }.execute().getResult();
    }

    public static void reportNameSize(Context context, long totalBytes) {
        Map<String, String> params = new HashMap<>();
        String gameName = CloudUtils.getAppName(context);
        // An empty app label is replaced by a single space, so "game_name" is never empty.
        if (gameName.isEmpty()) {
            gameName = " ";
        }
        params.put("game_name", gameName);
        params.put("size", String.valueOf(totalBytes));
        new HttpRequest(context, "api/report-name-size", buildParams(context, params)) {
        }.execute();
    }
}
