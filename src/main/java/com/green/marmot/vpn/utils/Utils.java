/*
 * Answers whether the device runs Android 5.0, Lollipop, or later.
 */
package com.green.marmot.vpn.utils;

import android.os.Build;

public class Utils {

    public static boolean isLollipopOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
