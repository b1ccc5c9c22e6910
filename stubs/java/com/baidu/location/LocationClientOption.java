// Stands in for the Baidu location SDK's LocationClientOption (how LocationClient locates).
package com.baidu.location;

public class LocationClientOption {
    private LocationMode locationMode = LocationMode.Hight_Accuracy;
    /**
     * Never read, unlike the Baidu SDK: fixes keep Android's WGS84 coordinates, with no address.
     */
    private String coorType = "gcj02";
    private int scanSpan;
    private boolean needAddress;

    public enum LocationMode {
        Hight_Accuracy, Battery_Saving, Device_Sensors
    }

    public void setLocationMode(LocationMode locationMode) {
        this.locationMode = locationMode;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setIsNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }

    LocationMode getLocationMode() {
        return locationMode;
    }

    int getScanSpan() {
        return scanSpan;
    }
}
