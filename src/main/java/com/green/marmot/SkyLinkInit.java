/*
 * Holds process-wide singletons on top of AccelInit. The ProfileManager over a DBHelper and the
 * default SharedPreferences are each created from getContext() on first request and then reused.
 * The SkyLinkApplication instance is stored by setApp.
 */
package com.green.marmot;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.green.marmot.vpn.database.DBHelper;
import com.green.marmot.vpn.database.ProfileManager;
import com.jalradex.netlib.AccelInit;

public class SkyLinkInit extends AccelInit {
    /**
     * Stays null until the first getProfileManager call; later calls return the same instance.
     */
    private static ProfileManager profileManager;
    private static SkyLinkApplication app;
    public static ProfileManager getProfileManager(){
        if (profileManager==null)
        profileManager =new ProfileManager(new DBHelper(getContext()));
        return profileManager;
    }

    public static SkyLinkApplication getApp() {
        return app;
    }

    public static void setApp(SkyLinkApplication app) {
        SkyLinkInit.app = app;
    }

    private static SharedPreferences settings;

    static public SharedPreferences getSettings() {
        if (settings == null) {
            settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        }
        return settings;
    }

}
