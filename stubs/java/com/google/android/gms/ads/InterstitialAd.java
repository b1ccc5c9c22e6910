// Stands in for the ad service's InterstitialAd (plain stand-in: every load fails, nothing is shown).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
    /** The ad service's "no fill" error code. */
    private static final int ERROR_CODE_NO_FILL = 3;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
        // The context is not needed: no ad is ever loaded or shown.
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** No ad network here: the load is reported as failed on the main thread. */
    public void loadAd(AdRequest adRequest) {
        mainHandler.post(() -> {
            AdListener listener = adListener;
            if (listener != null) {
                listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
            }
        });
    }

    public boolean isLoaded() {
        return false;
    }

    public boolean isLoading() {
        return false;
    }

    public void show() {
        // Never loaded, so there is nothing to show.
    }
}
