package com.galtenor.yungame.client;

import java.util.HashMap;
import java.util.Map;

/**
 * A video decoder that the remote side drives: frames in, the newest picture blitted into a GL
 * texture on request. Control messages read "width=W;height=H;mime=M[;isSyncMode=N]".
 */
public abstract class RemoteDecoderBase {

    public abstract void onFrame(byte[] data, boolean keyFrame, boolean codecConfig, long timestamp);

    public abstract void onControlMessage(String message);

    public abstract void onBlitToTexture(int texture);

    public abstract void destroy();

    /** The key=value pairs of a control message; parts without '=' are left out. */
    static Map<String, String> parseControlMessage(String message) {
        Map<String, String> values = new HashMap<>();
        if (message != null) {
            for (String part : message.split(";")) {
                String[] pair = part.split("=", 2);
                if (pair.length == 2) {
                    values.put(pair[0].trim(), pair[1].trim());
                }
            }
        }
        return values;
    }

    static int parseInt(String value, int fallback) {
        try {
            return value == null ? fallback : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
