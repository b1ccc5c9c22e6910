/*
 * Runs process-wide startup in onCreate: it publishes the application context, initialises the
 * network library, registers this app with SkyLinkInit, and prepares preferences and language. It
 * then turns on debug logging and calls appConfig. appConfig creates a profile and saves it with
 * per-app proxying and bypass enabled, listing only this app's package.
 */
package com.green.marmot;

import android.app.Application;
import android.content.Context;

import com.green.marmot.vpn.database.Profile;
import com.jalradex.netlib.AccelInit;
import com.jalradex.netlib.AccelLang;
import com.jalradex.netlib.utils.ILog;
import com.jalradex.netlib.utils.SPUtil;

public class SkyLinkApplication extends Application {

    public  int profileId =1;
    public static boolean isLoadAdv = false;
    public static boolean IS_DOWNLOADA =false;
    public static volatile Context applicationContext;


    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext=getApplicationContext();
        AccelInit.init(this);
        SkyLinkInit.setApp(this);
        SPUtil.initContext(this);
        AccelLang.getInstance().init();
        ILog.isDebug=true;
        // Called after the init calls because the profile manager is built from the context
        // SkyLinkInit supplies.
        appConfig();
    }

    public void appConfig(){
        Profile p = SkyLinkInit.getProfileManager().createProfile();
        p.proxyApps = true;
        p.byPass = true;
        // This app's own package name, ending with a newline.
        p.individual="com.green.marmot\n";
        SkyLinkInit.getProfileManager().updateProfile(p);

    }

}
