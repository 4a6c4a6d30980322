// Stand-in for the Baidu location SDK (not served by any registry here): one location fix.
package com.baidu.location;

/**
 * Made by LocationClient from an Android Location; a new BDLocation is empty (all zero, strings
 * null).
 */
public class BDLocation {

    /** A fix from the GPS provider. */
    public static final int TypeGpsLocation = 61;
    /** A fix from the network provider. */
    public static final int TypeNetWorkLocation = 161;

    double mLatitude;
    double mLongitude;
    float mRadius;
    float mSpeed;
    int mLocType;
    String mCoorType;

    public BDLocation() {
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    /** Accuracy in metres. */
    public float getRadius() {
        return mRadius;
    }

    /** TypeGpsLocation or TypeNetWorkLocation; 0 when empty. */
    public int getLocType() {
        return mLocType;
    }

    public String getCoorType() {
        return mCoorType;
    }

    /** Speed in km/h. */
    public float getSpeed() {
        return mSpeed;
    }

    /** Always null: this stand-in does no address lookup. */
    public String getAddrStr() {
        return null;
    }
}
