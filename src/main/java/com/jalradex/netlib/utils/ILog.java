package com.jalradex.netlib.utils;

import android.util.Log;

/**
 * Debug log that writes only while isDebug is set.
 */
public class ILog {
    public static boolean isDebug = false;

    public static void e(String tag, String msg) {
        if (isDebug) {
            Log.e(tag, msg == null ? "null" : msg);
        }
    }
}
