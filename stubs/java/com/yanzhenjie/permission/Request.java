// Stands in for the AndPermission library's permission request builder.
package com.yanzhenjie.permission;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Request {
    private final Activity activity;
    private int requestCode;
    private String[] permissions = new String[0];
    private PermissionListener callback;
    private RationaleListener rationaleListener;

    Request(Activity activity) {
        this.activity = activity;
    }

    public Request requestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public Request permission(String... permissions) {
        this.permissions = permissions.clone();
        return this;
    }

    public Request callback(PermissionListener callback) {
        this.callback = callback;
        return this;
    }

    public Request rationale(RationaleListener rationaleListener) {
        this.rationaleListener = rationaleListener;
        return this;
    }

    public void start() {
        List<String> denied = deniedPermissions();
        if (denied.isEmpty()) {
            if (callback != null) {
                callback.onSucceed(requestCode, new ArrayList<>(Arrays.asList(permissions)));
            }
            return;
        }
        boolean needRationale = false;
        for (String permission : denied) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                needRationale = true;
                break;
            }
        }
        if (needRationale && rationaleListener != null) {
            rationaleListener.showRequestPermissionRationale(requestCode, new Rationale() {
                private boolean used;

                @Override
                public void resume() {
                    if (!used) {
                        used = true;
                        launch();
                    }
                }

                @Override
                public void cancel() {
                    if (!used) {
                        used = true;
                        if (callback != null) {
                            callback.onFailed(requestCode, deniedPermissions());
                        }
                    }
                }
            });
        } else {
            launch();
        }
    }

    private List<String> deniedPermissions() {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (!AndPermission.hasPermission(activity, permission)) {
                denied.add(permission);
            }
        }
        return denied;
    }

    private void launch() {
        int key = PermissionActivity.register(this);
        Intent intent = new Intent(activity, PermissionActivity.class);
        intent.putExtra(PermissionActivity.EXTRA_PERMISSIONS, permissions);
        intent.putExtra(PermissionActivity.EXTRA_KEY, key);
        activity.startActivity(intent);
    }

    /** Called by PermissionActivity with the outcome of the system request. */
    void onResult(List<String> granted, List<String> denied) {
        if (callback == null) {
            return;
        }
        if (denied.isEmpty()) {
            callback.onSucceed(requestCode, granted);
        } else {
            callback.onFailed(requestCode, denied);
        }
    }
}
