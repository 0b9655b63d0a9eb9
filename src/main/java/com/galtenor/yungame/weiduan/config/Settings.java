/*
 * Three public static booleans that any code in the process reads or sets directly, with no
 * accessors.
 */
package com.galtenor.yungame.weiduan.config;

public class Settings {

    /**
     * Process-wide mutable flag that starts false.
     */
    public static boolean enabled = false;

    /** Process-wide debug flag that starts false. */
    public static boolean DEBUG = false;

    /** Process-wide flag for log reports that starts false. */
    public static boolean logEnabled = false;
}
