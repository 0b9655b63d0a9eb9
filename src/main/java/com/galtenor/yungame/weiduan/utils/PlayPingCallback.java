/*
 * Receives the UDP latency results started by ApiRequests.startPing and posts them to
 * api/play-ping. It joins the pings with commas, sends them with the game's IP and port and the
 * common keys from buildParams, and uses the game and context it was given.
 */
package com.galtenor.yungame.weiduan.utils;

import android.content.Context;
import android.util.Log;

import com.galtenor.yungame.weiduan.beans.config.NetworkLatency;
import com.galtenor.yungame.weiduan.beans.config.YunGame;
import com.galtenor.yungame.weiduan.request.Response;
import com.galtenor.yungame.weiduan.task.ResultCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class PlayPingCallback implements ResultCallback<NetworkLatency> {

    /**
     * Game whose IP and port are reported with the pings; startPing passes it in together with the
     * context.
     */
    final YunGame yunGame;
    final Context context;

    PlayPingCallback(YunGame yunGame, Context context) {
        this.yunGame = yunGame;
        this.context = context;
    }

    @Override
    public void onResult(Response<NetworkLatency> result) {
        Map<String, String> params = new HashMap<>();
        // The result must carry data; a null latency throws at getPings.
        NetworkLatency latency = result.getData();
        params.put("cloud_ip", yunGame.getIp());
        params.put("cloud_port", String.valueOf(yunGame.getPort()));
        List<Integer> timeLatency = latency.getPings();
        StringBuilder stringBuilder = new StringBuilder();
        // Joins the values with commas and no trailing comma: pings 30, 45 and 52 give "30,45,52",
        // and an empty list gives "".
        for (int i = 0; i < timeLatency.size(); i++) {
            Log.d("lbclda", "value:" + timeLatency.get(i));
            if (i == timeLatency.size() - 1) {
                stringBuilder.append(timeLatency.get(i));
            } else {
                stringBuilder.append(timeLatency.get(i)).append(",");
            }
            Log.d("lbclda", "ping : " + stringBuilder.toString());
        }
        params.put("ping", stringBuilder.toString());
        Map<String, String> request = ApiRequests.buildParams(context, params);
        PlayPingRequest playPingRequest = new PlayPingRequest(this, context, "api/play-ping", request);
        playPingRequest.execute();
    }
}
