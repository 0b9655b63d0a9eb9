/*
 * Sends the play-ping map built by PlayPingCallback as a plain HttpRequest, with the path and
 * parameters passed straight through.
 */
package com.galtenor.yungame.weiduan.utils;

import android.content.Context;

import com.galtenor.yungame.weiduan.request.HttpRequest;

import java.util.Map;

class PlayPingRequest extends HttpRequest {

    PlayPingRequest(PlayPingCallback callback, Context context, String path,
            Map<String, String> params) {
        super(context, path, params);
    }
}
