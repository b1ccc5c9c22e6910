/*
 * Foreground service whose whole job, once created, is to post a minimal notification and then
 * call LocationTools.getInstance().getInfo(). It offers no binding.
 */
package com.green.marmot.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.green.marmot.R;
import com.green.marmot.util.LocationTools;

/**
 * The app's location listener. SplashActivity starts it with startForegroundService, so it goes
 * to the foreground at once, then lets LocationTools listen for fixes.
 */
public class ListenerService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        Notification.Builder builder;
        // From Android O a notification must name a channel; creating a channel whose id already
        // exists adds no second one, so repeated starts reuse "listener_channel".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel("listener_channel",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_MIN));
            builder = new Notification.Builder(this, "listener_channel");
        } else {
            builder = new Notification.Builder(this);
        }
        // The id 2 must be nonzero for startForeground, and the call has to follow
        // startForegroundService soon or the system stops the app.
        startForeground(2, builder.setContentTitle(getString(R.string.app_name))
                .setSmallIcon(R.mipmap.ic_small).build());
        LocationTools.getInstance().getInfo();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null means clients cannot bind; the service is only ever started.
        return null;
    }
}
