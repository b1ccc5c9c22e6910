// Stands in for the ad service's MobileAds (plain stand-in: nothing is contacted, no ad ever loads).
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, String appId) {
        // No ad network here: nothing to set up.
    }
}
