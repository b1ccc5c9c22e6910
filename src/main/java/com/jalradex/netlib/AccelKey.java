package com.jalradex.netlib;

import android.util.Base64;

import com.jalradex.netlib.R;
import com.jalradex.netlib.utils.RC4;

public class AccelKey {

    public static String decryptParams(String s) {
        try {
            byte[] str = RC4.decryptRC4(Base64.decode(s, 0), AccelInit.getContext().getResources().getString(R.string.key));
            return new String(str);
        } catch (Exception e) {
            return "";
        }
    }

    public static String encryptParams(String s) {
        try {
            String key = AccelInit.getContext().getResources().getString(R.string.key);
            String str = RC4.encryptRC4(s, key);
            return new String(str);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

}
