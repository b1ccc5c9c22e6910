package com.jalradex.netlib.utils;

import com.jalradex.netlib.R;

/**
 * Maps a language key to its raw language file (0 when there is none).
 */
public class Res {

    public static int langResId(String lang) {
        String key = lang == null ? "" : lang.toLowerCase();
        switch (key) {
            case "us":
                return R.raw.lang_us;
            case "cn":
                return R.raw.lang_cn;
            default:
                return 0;
        }
    }
}
