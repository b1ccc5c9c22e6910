// Stands in for the ad service's AdListener (ad event callbacks, all empty by default).
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
