// Stands in for the AndPermission library's default "open app settings" dialog.
package com.yanzhenjie.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class SettingDialog {
    private final Activity activity;
    private final int requestCode;

    SettingDialog(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    public void show() {
        new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setTitle("Permission required")
                .setMessage("A permission was denied. Open the app settings to grant it?")
                .setPositiveButton("Settings", (dialog, which) -> {
                    dialog.dismiss();
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", activity.getPackageName(), null));
                    activity.startActivityForResult(intent, requestCode);
                })
                .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss())
                .show();
    }
}
