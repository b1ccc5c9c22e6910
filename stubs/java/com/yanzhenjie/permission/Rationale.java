// Stands in for the AndPermission library's Rationale (continue or drop a pending request).
package com.yanzhenjie.permission;

public interface Rationale {

    void resume();

    void cancel();
}
