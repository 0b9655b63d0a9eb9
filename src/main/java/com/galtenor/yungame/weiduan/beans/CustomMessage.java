/*
 * Collects typed key/value pairs into one Android Bundle that callers fill with the put methods
 * and then read through data(). Each put forwards to the Bundle method of the same type, so a
 * later put with an existing key replaces the earlier value even when the type differs.
 */
package com.galtenor.yungame.weiduan.beans;

import android.os.Bundle;

public class CustomMessage {
    private final Bundle bundle = new Bundle();

    public void putString(String key, String value) {
        bundle.putString(key, value);
    }

    public void putInt(String key, int value) {
        bundle.putInt(key, value);
    }

    public void putLong(String key, long value) {
        bundle.putLong(key, value);
    }

    public void putBoolean(String key, boolean value) {
        bundle.putBoolean(key, value);
    }

    public void putDouble(String key, double value) {
        bundle.putDouble(key, value);
    }

    public void putFloat(String key, float value) {
        bundle.putFloat(key, value);
    }

    public void putByte(String key, byte value) {
        bundle.putByte(key, value);
    }

    public void putChar(String key, char value) {
        bundle.putChar(key, value);
    }

    public void putShort(String key, short value) {
        bundle.putShort(key, value);
    }

    /**
     * Returns the live bundle rather than a copy, so puts made after this call still show up in
     * the returned object.
     */
    public Bundle data() {
        return bundle;
    }
}
