/*
 * Implements the RC4 stream cipher. Both public methods run the same key schedule and keystream
 * XOR. Encryption also turns UTF-8 text into Base64 without line breaks, so a caller must
 * Base64-decode a ciphertext before passing its bytes to decryptRC4.
 */
package com.jalradex.netlib.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * RC4 stream cipher used for the request and response bodies.
 */
public class RC4 {

    /**
     * Returns null when either argument is null. Otherwise the UTF-8 bytes are XORed with the
     * keystream and then Base64-encoded.
     */
    public static String encryptRC4(String data, String key) {
        if (data == null || key == null) {
            return null;
        }
        byte[] out = rc4(data.getBytes(StandardCharsets.UTF_8), key);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static byte[] decryptRC4(byte[] data, String key) {
        if (data == null || key == null) {
            return null;
        }
        return rc4(data, key);
    }

    private static byte[] rc4(byte[] data, String key) {
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) {
            s[i] = i;
        }
        // With an empty key the schedule is skipped and s stays the identity permutation.
        if (k.length > 0) {
            int j = 0;
            for (int i = 0; i < 256; i++) {
                j = (j + s[i] + (k[i % k.length] & 0xff)) & 0xff;
                int t = s[i];
                s[i] = s[j];
                s[j] = t;
            }
        }
        byte[] out = new byte[data.length];
        int i = 0;
        int j = 0;
        for (int n = 0; n < data.length; n++) {
            i = (i + 1) & 0xff;
            j = (j + s[i]) & 0xff;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
            // XOR with the same keystream undoes itself, so one routine serves both directions.
            // Each call builds a fresh state, so no keystream carries over between calls.
            out[n] = (byte) (data[n] ^ s[(s[i] + s[j]) & 0xff]);
        }
        return out;
    }
}
