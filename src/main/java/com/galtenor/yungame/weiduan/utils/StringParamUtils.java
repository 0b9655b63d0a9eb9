/*
 * Parses a semicolon-separated key=value string, such as
 * "width=1280;height=720;mime=x;isSyncMode=1", to pull out a size, a MIME string and a sync flag.
 * Each method splits the whole string again. Pairs that do not split into exactly two parts are
 * ignored.
 */
package com.galtenor.yungame.weiduan.utils;

import android.graphics.Point;
import android.text.TextUtils;

public class StringParamUtils {
    /**
     * Writes into the caller's Point only for keys that are present. An absent key leaves x or y
     * unchanged, while a present but unparsable or negative number stores 0, and later pairs
     * overwrite earlier ones. Example: "width=-5;height=abc" sets x=0 and y=0; "height=720" leaves
     * x as it was.
     */
    public static void parseSize(String size, Point sizeInt) {
        if (TextUtils.isEmpty(size)) {
            return;
        }
        String str[] = size.split(";");
        for (String s : str) {
            // "width=" yields one part and "a=b=c" yields three, so both are skipped.
            String param[] = s.split("=");
            if (param.length == 2) {
                if ("width".equals(param[0])) {
                    int value = 0;
                    try {
                        value = Integer.parseInt(param[1]);
                    } catch (NumberFormatException e) {
                    }
                    if (value < 0) {
                        value = 0;
                    }
                    sizeInt.x = value;
                } else if ("height".equals(param[0])) {
                    int value = 0;
                    try {
                        value = Integer.parseInt(param[1]);
                    } catch (NumberFormatException e) {
                    }
                    if (value < 0) {
                        value = 0;
                    }
                    sizeInt.y = value;
                }
            }
        }
    }

    /**
     * Unlike parseSize, the first mime pair wins because the loop breaks; with no mime pair the
     * result is an empty string.
     */
    public static String getMime(String size) {
        String mime = "";
        if (TextUtils.isEmpty(size)) {
            return mime;
        }
        String str[] = size.split(";");
        for (String s : str) {
            String param[] = s.split("=");
            if (param.length == 2) {
                if ("mime".equals(param[0])) {
                    mime = param[1];
                    break;
                }
            }
        }
        return mime;
    }

    /**
     * Any nonzero integer means true, while 0 or unparsable text means false; only the first
     * isSyncMode pair counts. Example: "isSyncMode=2" gives true and "isSyncMode=yes" gives false.
     */
    public static boolean isSyncMode(String size) {
        boolean syncMode = false;
        if (TextUtils.isEmpty(size)) {
            return syncMode;
        }
        String str[] = size.split(";");
        for (String s : str) {
            String param[] = s.split("=");
            if (param.length != 2) {
                continue;
            }
            if ("isSyncMode".equals(param[0])) {
                int value = 0;
                try {
                    value = Integer.parseInt(param[1]);
                } catch (NumberFormatException e) {
                }
                syncMode = value != 0;
                break;
            }
        }
        return syncMode;
    }
}
