// Stands in for the AndPermission library's transparent activity that asks the system for permissions.
package com.yanzhenjie.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
    static final String EXTRA_PERMISSIONS = "com.yanzhenjie.permission.PERMISSIONS";
    static final String EXTRA_KEY = "com.yanzhenjie.permission.KEY";
    private static final int SYSTEM_REQUEST_CODE = 1;

    private static final Map<Integer, Request> PENDING = new HashMap<>();
    private static int nextKey = 1;

    static synchronized int register(Request request) {
        int key = nextKey++;
        PENDING.put(key, request);
        return key;
    }

    private static synchronized Request take(int key) {
        return PENDING.remove(key);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Recreated while the system dialog is up: the original request is still pending.
            return;
        }
        String[] permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
        if (permissions == null || permissions.length == 0) {
            deliver(new String[0], new int[0]);
            return;
        }
        ActivityCompat.requestPermissions(this, permissions, SYSTEM_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        deliver(permissions, grantResults);
    }

    private void deliver(String[] permissions, int[] grantResults) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        String[] asked = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
        if (asked == null) {
            asked = permissions;
        }
        for (String permission : asked) {
            int result = PackageManager.PERMISSION_DENIED;
            // An interrupted request reports empty arrays; those permissions count as denied.
            for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                if (permission.equals(permissions[i])) {
                    result = grantResults[i];
                    break;
                }
            }
            if (result == PackageManager.PERMISSION_GRANTED) {
                granted.add(permission);
            } else {
                denied.add(permission);
            }
        }
        Request request = take(getIntent().getIntExtra(EXTRA_KEY, 0));
        finish();
        if (request != null) {
            request.onResult(granted, denied);
        }
    }
}
