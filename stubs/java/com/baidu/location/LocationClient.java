// Stands in for the Baidu location SDK's LocationClient (fixes come from Android's LocationManager).
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final Context context;
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private LocationManager manager;
    private final LocationListener systemListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Requests updates every scan span from the chosen provider and delivers its last known fix. */
    public void start() {
        stop();
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return;
        }
        String provider = chooseProvider(lm);
        if (provider == null) {
            return;
        }
        try {
            // A span of 0, the default, asks Android for updates as often as the provider gives
            // them, unlike the Baidu SDK, where a span under 1000 ms locates only once.
            lm.requestLocationUpdates(provider, Math.max(option.getScanSpan(), 0), 0f,
                    systemListener, Looper.getMainLooper());
            manager = lm;
            Location last = lm.getLastKnownLocation(provider);
            if (last != null) {
                deliver(last);
            }
        } catch (SecurityException | IllegalArgumentException e) {
            // No location permission or the provider went away: nothing to report.
        }
    }

    public void stop() {
        if (manager != null) {
            manager.removeUpdates(systemListener);
            manager = null;
        }
    }

    /** Device_Sensors uses gps first; the other modes use network first. Either falls back to the other. */
    private String chooseProvider(LocationManager lm) {
        String first = LocationManager.NETWORK_PROVIDER;
        String second = LocationManager.GPS_PROVIDER;
        if (option.getLocationMode() == LocationClientOption.LocationMode.Device_Sensors) {
            first = LocationManager.GPS_PROVIDER;
            second = LocationManager.NETWORK_PROVIDER;
        }
        List<String> providers = lm.getAllProviders();
        if (providers.contains(first)) {
            return first;
        }
        return providers.contains(second) ? second : null;
    }

    private void deliver(Location location) {
        BDLocation fix = new BDLocation(location);
        for (BDLocationListener listener : new ArrayList<>(listeners)) {
            listener.onReceiveLocation(fix);
        }
    }
}
