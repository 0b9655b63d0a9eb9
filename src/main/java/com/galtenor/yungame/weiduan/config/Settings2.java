package com.galtenor.yungame.weiduan.config;

public class Settings2 {

    /**
     * Process-wide mutable flag that starts false.
     */
    public static boolean enabled = false;
}
