// Stand-in for the Baidu location SDK (not served by any registry here): how LocationClient
// locates.
package com.baidu.location;

/**
 * Only the mode, the coordinate type and the scan span change what LocationClient does; the
 * other settings are accepted and have no effect here.
 */
public class LocationClientOption {

    public enum LocationMode {
        /** GPS and network providers. */
        Hight_Accuracy,
        /** Network provider only. */
        Battery_Saving
    }

    private LocationMode mLocationMode = LocationMode.Hight_Accuracy;
    private String mCoorType = "gcj02";
    private int mScanSpan;

    public void setLocationMode(LocationMode locationMode) {
        mLocationMode = locationMode;
    }

    LocationMode getLocationMode() {
        return mLocationMode;
    }

    /** The name reported by BDLocation.getCoorType, e.g. "gcj02" or "bd09ll"; no datum shift is done. */
    public void setCoorType(String coorType) {
        mCoorType = coorType;
    }

    String getCoorType() {
        return mCoorType;
    }

    /** Minimum time between fixes in ms. */
    public void setScanSpan(int scanSpan) {
        mScanSpan = scanSpan;
    }

    int getScanSpan() {
        return mScanSpan;
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
    }

    public void setOpenGps(boolean openGps) {
    }

    public void setLocationNotify(boolean locationNotify) {
    }

    public void setIsNeedLocationDescribe(boolean isNeedLocationDescribe) {
    }

    public void setIsNeedLocationPoiList(boolean isNeedLocationPoiList) {
    }

    public void setIgnoreKillProcess(boolean ignoreKillProcess) {
    }

    public void SetIgnoreCacheException(boolean ignoreCacheException) {
    }

    public void setEnableSimulateGps(boolean enableSimulateGps) {
    }
}
