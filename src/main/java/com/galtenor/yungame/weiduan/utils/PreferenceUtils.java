/*
 * Reads and writes the app's private "yun_game" SharedPreferences file. The handle is opened
 * lazily from the first Context passed in and kept in a static field, so later calls do not use
 * their own Context for the lookup. Writes use commit, which blocks until the change is written
 * and returns whether it succeeded. remove opens the file again instead of using the cached
 * handle.
 */
package com.galtenor.yungame.weiduan.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class PreferenceUtils {
    /**
     * Used by every method except remove; set on first use and never reset. getSharedPreferences
     * returns the same instance for a name within a process, so this cache and remove's fresh
     * lookup see the same data.
     */
    private static SharedPreferences sharedPreferences = null;

    /**
     * Only String, Boolean, Float, Integer and Long are written. Null, Set, Double or any other
     * type writes nothing and returns false. Use putStringSet for sets.
     */
    public static boolean putValue(Context context, String key, Object value) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences("yun_game", Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (value instanceof String) {
            // Each branch commits a fresh editor, so one call writes exactly one key; a Boolean
            // false or Integer 0 is stored, not skipped.
            return editor.putString(key, (String) value).commit();
        } else if (value instanceof Boolean) {
            return editor.putBoolean(key, (Boolean) value).commit();
        } else if (value instanceof Float) {
            return editor.putFloat(key, (Float) value).commit();
        } else if (value instanceof Integer) {
            return editor.putInt(key, (Integer) value).commit();
        } else if (value instanceof Long) {
            return editor.putLong(key, (Long) value).commit();
        } else if (value instanceof Set) {
            new IllegalArgumentException("Value can not be Set object!");
        }
        return false;
    }

    /**
     * Commits the set under the key; a null set removes the key, as
     * SharedPreferences.Editor.putStringSet specifies.
     */
    public static boolean putStringSet(Context context, String key, Set<String> set) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences("yun_game", Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        return editor.putStringSet(key, set).commit();
    }

    public static Set<String> getStringSet(Context context, String key) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences("yun_game", Context.MODE_PRIVATE);
        }
        // A missing key yields a new empty set. Copy the returned set before changing it, then
        // write it back with putStringSet.
        return sharedPreferences.getStringSet(key, new HashSet<>());
    }

    /**
     * These getters return defValue only when the key is absent; a value stored with a different
     * type makes them throw ClassCastException instead.
     */
    public static boolean getBoolean(Context context, String key, boolean defValue) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences("yun_game", Context.MODE_PRIVATE);
        }
        return sharedPreferences.getBoolean(key, defValue);
    }

    public static String getString(Context context, String key, String defValue) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences("yun_game", Context.MODE_PRIVATE);
        }
        // putValue never stores null, so a null result here means the key is missing when the
        // caller passed null as defValue.
        return sharedPreferences.getString(key, defValue);
    }

    public static int getInt(Context context, String key, int defValue) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences("yun_game", Context.MODE_PRIVATE);
        }
        return sharedPreferences.getInt(key, defValue);
    }

    public static long getLong(Context context, String key, long defValue) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences("yun_game", Context.MODE_PRIVATE);
        }
        return sharedPreferences.getLong(key, defValue);
    }

    /**
     * Returns commit's result; removing a key that is absent still commits.
     */
    public static boolean remove(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences("yun_game", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key);
        return editor.commit();
    }
}
