// Stands in for the Baidu location SDK's BDLocationListener (receives each fix).
package com.baidu.location;

@FunctionalInterface
public interface BDLocationListener {

    void onReceiveLocation(BDLocation location);
}
