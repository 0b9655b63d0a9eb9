/*
 * Thin static accessors over android.os.Build fields that give the OS release string, device model
 * and brand, with no caching or processing.
 */
package com.galtenor.yungame.weiduan.utils;

import android.os.Build;

public class DeviceInfo {
    public static String getRelease() {
        return Build.VERSION.RELEASE;
    }

    public static String getModel(){
        return android.os.Build.MODEL;
    }

    public static String getBrand(){
        return Build.BRAND;
    }
}
