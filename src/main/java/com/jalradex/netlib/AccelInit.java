/*
 * Keeps one static Context for the library; init must run before any getContext caller, or that
 * caller gets null.
 */
package com.jalradex.netlib;

import android.content.Context;

/**
 * 设置变量Context类
 * 作用:SDK内部使用
 */
public class AccelInit {
    private static Context context;

    public static void init(Context cont) {
        context = cont;
    }

    public static Context getContext() {
        return context;
    }
}
