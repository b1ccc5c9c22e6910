/*
 * Gets the device's last known position from Google Play services and posts it to the "getcountry"
 * endpoint, then saves the returned "code" under "key.location". The constructor starts the
 * connection. Each connection outcome disconnects and calls location, which sends empty
 * coordinates when permission, a fix or the connection is missing. location prepares the request
 * through SuperModule.post and runs it on an executor. SuperModule then calls doneSuccess,
 * doneFailed or networkError, and each of these reports a boolean to callBack.
 */
package com.jalradex.netlib.impl;

import android.Manifest;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.jalradex.netlib.AccelInit;
import com.jalradex.netlib.model.ModelParams;
import com.jalradex.netlib.utils.SPUtil;
import com.yanzhenjie.permission.AndPermission;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class ILocation extends SuperModule implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private LocationCallBack callBack;
    private final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    private GoogleApiClient mGoogleApiClient;
    private Location mLastLocation;

    public ILocation() {
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(AccelInit.getContext())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
        mGoogleApiClient.connect();
    }


    /**
     * Must be set before any result arrives, because the result handlers call callBack directly.
     */
    public void setCallBack(LocationCallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    public void doneSuccess(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            // A reply without "code" throws into the catch, and the callback gets false.
            SPUtil.putString("key.location", jsonObject.getString("code"));
            callBack.locationResult(true);
        } catch (Exception e) {
            e.printStackTrace();
            callBack.locationResult(false);
        }
    }

    @Override
    public void doneFailed(String errmsg) {
        callBack.locationResult(false);
    }

    @Override
    public void networkError() {
        callBack.locationResult(false);
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Without the location permissions the request is still sent, just with empty coordinates.
        if (AndPermission.hasPermission(AccelInit.getContext(), PERMISSIONS)) {
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(
                    mGoogleApiClient);
            if (mLastLocation != null) {
                mGoogleApiClient.disconnect();
                // Coordinates are sent as decimal strings; a longitude of 116.4 becomes "116.4".
                location("" + mLastLocation.getLongitude(),
                        "" + mLastLocation.getLatitude());
            } else {
                mGoogleApiClient.disconnect();
                location("", "");
            }
        } else {
            mGoogleApiClient.disconnect();
            location("", "");
        }

    }

    @Override
    public void onConnectionSuspended(int cause) {
        mGoogleApiClient.disconnect();
        location("", "");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        mGoogleApiClient.disconnect();
        location("", "");
    }

    private void location(String longitude, String latitude) {
        ModelParams longitudeParam = new ModelParams();
        longitudeParam.setKey("longitude");
        longitudeParam.setValue(longitude);
        ModelParams latitudeParam = new ModelParams();
        latitudeParam.setKey("latitude");
        latitudeParam.setValue(latitude);
        ModelParams[] modelParams = new ModelParams[]{
                longitudeParam,
                latitudeParam
        };

        // post only builds and encrypts the request; nothing goes out until run executes on the
        // executor thread.
        super.post("getcountry", modelParams);
        // A new cached pool is made for each call, and its task runs SuperModule.run with the
        // model's retry policy.
        ExecutorService executor = Executors.newCachedThreadPool();
        executor.submit(this);
    }

    public interface LocationCallBack {

        void locationResult(boolean isSuccess);

    }
}
