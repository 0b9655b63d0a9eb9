/*
 * Decides whether the app runs on a desktop Android emulator and, if so, which one. isEmulator
 * gathers system properties through a reflectively cached SystemProperties.get, Build fields and
 * the presence of marker files. It stores one boolean per known emulator in static fields, then
 * answers true for an x86 ABI, for either library file at the fixed paths, or for any set flag.
 * getEmulatorName calls isEmulator first and reads those flags afterwards, so the flags only hold
 * a result after an isEmulator call, and each call overwrites them.
 */
package com.galtenor.yungame.weiduan.utils;

import android.os.Build;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.regex.Pattern;

public class EmulatorDetector {

    /**
     * Reflective handle to SystemProperties.get(String, String); null until the first successful
     * lookup in getSystemProperty, then reused.
     */
    private static Method systemPropertiesGet;
    /**
     * These flags hold the results of the last isEmulator call; every call reassigns all of them
     * before any return, and getEmulatorName reads them.
     */
    private static boolean yiwanEmulator = false;
    private static boolean droid4xEmulator = false;
    private static boolean tencentEmulator = false;
    private static boolean yeshenEmulator = false;
    private static boolean bluestacksEmulator = false;
    private static boolean itoolsEmulator = false;
    private static boolean mumuEmulator = false;
    private static boolean emulator51 = false;
    private static boolean tiantianEmulator = false;
    private static boolean duowanEmulator = false;
    private static boolean xiaoyaoEmulator = false;

    // Touches class loaders and loader classes up front; the results are not kept
    static {
        new HashMap<String, String>();
        Object.class.getClassLoader();
        ClassLoader.getSystemClassLoader();
        try {
            Class.forName("dalvik.system.PathClassLoader");
        } catch (Exception e) {
        }
        try {
            Class.forName("dalvik.system.BaseDexClassLoader");
        } catch (Exception e) {
        }
        Pattern.compile("[\\w%+,./=_-]+");
    }

    /**
     * Each call reruns all checks through isEmulator. When several flags are set, the first one in
     * this chain wins, so this order, not the field order, sets priority. A device judged an
     * emulator only by its ABI or the library files, with no flag set, gets "UnknownEmulator", as
     * does a non-emulator.
     */
    public static String getEmulatorName() {
        String emulatorName = "UnknownEmulator";
        if (isEmulator()) {
            if (yiwanEmulator) {
                emulatorName = "YiwanEmulator";
            } else if (droid4xEmulator) {
                emulatorName = "Droid4xEmulator";
            } else if (tencentEmulator) {
                emulatorName = "TencentEmulator";
            } else if (bluestacksEmulator) {
                emulatorName = "BlueStackEmulator";
            } else if (itoolsEmulator) {
                emulatorName = "iToolsEmulator";
            } else if (mumuEmulator) {
                emulatorName = "MUMUEmulator";
            } else if (emulator51) {
                emulatorName = "51Emulator";
            } else if (yeshenEmulator) {
                emulatorName = "YeshenEmulator";
            } else if (tiantianEmulator) {
                emulatorName = "TiantianEmulator";
            } else if (duowanEmulator) {
                emulatorName = "DuowanEmulator";
            } else if (xiaoyaoEmulator) {
                emulatorName = "XiaoyaoEmulator";
            }
        }
        return emulatorName;
    }

    public static boolean isEmulator() {
        String str = Build.BRAND;
        // Build.BRAND and Build.DEVICE must both equal the same exact, case-sensitive marker; this
        // check reads Build fields rather than system properties.
        yiwanEmulator = str != null && str.equals("Yiwan") && Build.DEVICE != null && Build.DEVICE.equals("Yiwan");
        //is droid4x emulator
        String deviceName = getSystemProperty("ro.product.device", "");
        String brand = getSystemProperty("ro.product.brand", "");
        String productName = getSystemProperty("ro.product.name", "");
        String oem = getSystemProperty("ro.product.oem", "");
        Log.d("HKUtil", "isEmulator: device= " + deviceName + ",brand= " + brand + ",name=" + productName);
        droid4xEmulator = "Droid4X".equalsIgnoreCase(deviceName);
        //is tencent emulator
        tencentEmulator = "tencent".equalsIgnoreCase(brand);
        //is bluestacks emulator
        bluestacksEmulator = isBlueStacks() || "hlteatt".equalsIgnoreCase(deviceName) && "hlteuc".equalsIgnoreCase(productName) ||
                "t03g".equalsIgnoreCase(deviceName) && "t03gxx".equalsIgnoreCase(productName);
        // Both device and product must start with the same case-sensitive prefix; an empty
        // property fails this check.
        itoolsEmulator = deviceName.startsWith("iTools") && productName.startsWith("iTools");
        //mumu
        mumuEmulator = "cancro".equalsIgnoreCase(productName) || "MuMu".equals(Build.MODEL) || "cancro".equals(Build.PRODUCT);
        //51
        emulator51 = "51mnq".equalsIgnoreCase(oem);

        // The file-based checks run on every call; each one stats fixed paths and logs when it
        // matches.
        yeshenEmulator = isYeshen();
        tiantianEmulator = isTiantian();
        duowanEmulator = isDuowan();
        xiaoyaoEmulator = isXiaoyao();

        // x86 is emulator
        String abi = getSystemProperty("ro.product.cpu.abi", Build.CPU_ABI);
        // All flags are already assigned before this early return, so getEmulatorName still sees
        // them on an x86 device. The ABI comes from ro.product.cpu.abi, and Build.CPU_ABI is used
        // only as the fallback when the property is unset or reflection fails.
        if ("x86".equals(abi)) {
            return true;
        }

        //if phone has houdini.so lib, should judge as emulator
        boolean isEmulator = false;
        // Any Throwable while probing, such as a SecurityException from File.exists, is swallowed
        // and leaves the result false.
        try {
            isEmulator = new File("/system/lib/libhoudini.so").exists()
                    || new File("/system/lib/arm/libhoudini.so").exists();
        } catch (Throwable e) {
        }

        if (isEmulator) {
            return true;
        }

        // Reached only on non-x86 devices without either library file; the answer is then whether
        // any named flag is set.
        return yiwanEmulator || droid4xEmulator || tencentEmulator || bluestacksEmulator || itoolsEmulator
                || mumuEmulator || emulator51 || yeshenEmulator || tiantianEmulator || duowanEmulator || xiaoyaoEmulator;
    }

    /**
     * File.lastModified returns 0 for a missing or unreadable path, so a positive time serves as
     * an existence test; both files must be present here.
     */
    private static boolean isYeshen() {
        boolean found = false;
        File binNox = new File("/system/bin/noxspeedup");
        long time4 = binNox.lastModified();
        File binVbox = new File("/dev/vboxguest");
        long time5 = binVbox.lastModified();
        if (time4 > 0 && time5 > 0) {
            Log.d("HKUtil", "is yeshen");
            found = true;
        }
        return found;
    }

    /**
     * A single device node is enough for this flag, using the same lastModified test.
     */
    private static boolean isTiantian() {
        boolean found = false;
        File file = new File("/dev/vboxpci");
        long time6 = file.lastModified();
        if (time6 > 0) {
            Log.d("HKUtil", "is tiantian");
            found = true;
        }
        return found;

    }

    /**
     * Logs the raw timestamp before testing it; one file is enough.
     */
    private static boolean isDuowan() {
        boolean found = false;
        File f = new File("/system/bin/VBoxGuestProperty");
        long r = f.lastModified();
        Log.d("HKUtil", "r time:" + r);
        if (r > 0) {
            Log.d("HKUtil", "is duowan");
            found = true;
        }
        return found;
    }

    /**
     * Needs both marker files, tested the same way as isYeshen.
     */
    private static boolean isXiaoyao() {
        boolean found = false;
        File f1 = new File("/system/bin/microvirt-prop");
        File f2 = new File("/system/bin/microvirt-vbox-sf");
        long t1 = f1.lastModified();
        long t2 = f2.lastModified();
        if (t1 > 0 && t2 > 0) {
            Log.d("HKUtil", "is xiaoyao");
            found = true;
        }
        return found;
    }

    /**
     * Any one of three markers is enough: two binaries or an app data folder on primary shared
     * storage. lastModified reads 0 for any of them that cannot be accessed.
     */
    private static boolean isBlueStacks() {
        boolean found = false;
        File f;
        f = new File("/system/bin/bstshutdown");
        long time1 = f.lastModified();
        f = new File("/system/bin/bstsyncfs");
        long time2 = f.lastModified();
        f = new File("/storage/emulated/0/Android/data/com.bluestacks.home");
        long time3 = f.lastModified();
        Log.d("HKUtil", "is_bluestacks_emulator: time1:" + time1 + " time2:" + time2 + " time3:" + time3);
        if (time1 > 0 || time2 > 0 || time3 > 0) {
            Log.d("HKUtil", "is bluestacks");
            found = true;
        }
        return found;
    }

    /**
     * Looks up the hidden android.os.SystemProperties.get once by reflection and caches it. Any
     * failure, on lookup or invoke, is logged and yields defaultValue. Example:
     * getSystemProperty("ro.product.oem", "") returns "" where the property is unset or the call
     * fails.
     */
    public static String getSystemProperty(String key, String defaultValue) {
        String value = defaultValue;
        try {
            if (null == systemPropertiesGet) {
                final Class<?> systemProperties = Class.forName("android.os.SystemProperties");
                systemPropertiesGet = systemProperties.getDeclaredMethod("get", new Class<?>[]{String.class, String.class});
                systemPropertiesGet.setAccessible(true);
            }
            value = (String) systemPropertiesGet.invoke(null, new Object[]{key, defaultValue});
        } catch (Exception e) {
            Log.w("HKUtil", "getSystemProperties failed", e);
        }
        return value;
    }
}
