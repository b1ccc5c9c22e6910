/*
 * Shows long or short toasts on AccelInit's context, so that context must be set before either
 * call.
 */
package com.jalradex.netlib.utils;

import android.widget.Toast;

import com.jalradex.netlib.AccelInit;

/**
 * Toast helpers on the netlib context.
 */
public class T {

    public static void showToast(String msg) {
        Toast.makeText(AccelInit.getContext(), msg, Toast.LENGTH_LONG).show();
    }

    public static void showShort(String msg) {
        Toast.makeText(AccelInit.getContext(), msg, Toast.LENGTH_SHORT).show();
    }
}
