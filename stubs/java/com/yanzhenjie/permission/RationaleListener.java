// Stands in for the AndPermission library's RationaleListener (asked before re-requesting).
package com.yanzhenjie.permission;

public interface RationaleListener {

    void showRequestPermissionRationale(int requestCode, Rationale rationale);
}
