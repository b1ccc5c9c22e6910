/*
 * Converts request and response text with RC4, using the key held in the string resource
 * R.string.key. Both directions return "" on any error, including a missing Context in AccelInit.
 */
package com.jalradex.netlib;

import android.util.Base64;

import com.jalradex.netlib.R;
import com.jalradex.netlib.utils.RC4;

public class AccelKey {

    public static String decryptParams(String s) {
        try {
            // The input is Base64-decoded first, and decoding and decryption share the one catch.
            byte[] decrypted = RC4.decryptRC4(Base64.decode(s, Base64.DEFAULT), AccelInit.getContext().getResources().getString(R.string.key));
            return new String(decrypted);
        } catch (Exception e) {
            return "";
        }
    }

    public static String encryptParams(String s) {
        try {
            String key = AccelInit.getContext().getResources().getString(R.string.key);
            return RC4.encryptRC4(s, key);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

}
