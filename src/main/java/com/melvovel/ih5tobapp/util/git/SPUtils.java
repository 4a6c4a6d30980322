/*
 * Reads and writes simple values in one private SharedPreferences file through the application
 * context. Writes use apply: the in-memory copy changes at once, so a getter right after a put
 * sees the new value, and the disk write happens in the background.
 */
package com.melvovel.ih5tobapp.util.git;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's preferences, all in the file "ih5". Missing keys read as "", -1 and false.
 */
public class SPUtils {

    private static final String SP_NAME = "ih5";

    private static SharedPreferences getSp() {
        return Utils.getContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key) {
        return getSp().getString(key, "");
    }

    public static void putString(String key, String value) {
        getSp().edit().putString(key, value).apply();
    }

    public static int getInt(String key) {
        // With -1 as the default, a stored -1 can't be told apart from a missing key.
        return getSp().getInt(key, -1);
    }

    public static void putInt(String key, int value) {
        getSp().edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(String key) {
        return getSp().getBoolean(key, false);
    }

    public static void putBoolean(String key, boolean value) {
        getSp().edit().putBoolean(key, value).apply();
    }

    public static void clear() {
        // Removes every key, including the stored login id that other code checks for a signed-in
        // user.
        getSp().edit().clear().apply();
    }
}
