/*
 * Reads and writes typed settings in one private SharedPreferences file. The context comes from
 * initContext, or from AccelInit when initContext was never called.
 */
package com.jalradex.netlib.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalradex.netlib.AccelInit;

/**
 * Key/value settings of the netlib, kept in the "netlib" shared preferences file.
 */
public class SPUtil {
    private static final String NAME = "netlib";
    private static Context context;

    public static void initContext(Context cont) {
        // Keeping the application context stops the static field from holding a short-lived
        // activity.
        context = cont.getApplicationContext() != null ? cont.getApplicationContext() : cont;
    }

    private static SharedPreferences prefs() {
        // One of these two contexts must be set before any get or put call.
        Context cont = context != null ? context : AccelInit.getContext();
        return cont.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key) {
        // A missing key reads as "".
        return getString(key, "");
    }

    public static String getString(String key, String defaults) {
        return prefs().getString(key, defaults);
    }

    public static void putString(String key, String value) {
        // apply writes to disk in the background, but later get calls see the new value at once.
        prefs().edit().putString(key, value).apply();
    }

    public static int getInt(String key, int defaults) {
        return prefs().getInt(key, defaults);
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defaults) {
        return prefs().getBoolean(key, defaults);
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }
}
