// Stand-in for the Baidu location SDK (not served by any registry here): fixes come from Android's
// LocationManager (GPS and network providers) and are passed on as BDLocation.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * start() asks the LocationManager for updates from the providers the option's mode names (those
 * that exist on the device; a disabled one reports once it is enabled) on the main looper, and
 * reports the newest last known fix at once. Coordinates are passed on as the device gives them.
 * A missing location permission means no fixes.
 */
public class LocationClient {

    private static final String TAG = "LocationClient";

    private final LocationManager mLocationManager;
    private final List<BDLocationListener> mListeners = new CopyOnWriteArrayList<>();
    private LocationClientOption mOption;
    private volatile boolean mIsStarted;

    private final LocationListener mSystemListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            dispatch(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationClient(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerLocationListener(BDLocationListener listener) {
        mListeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        mListeners.remove(listener);
    }

    /** Takes effect at the next start(). */
    public void setLocOption(LocationClientOption option) {
        mOption = option;
    }

    public void start() {
        mIsStarted = true;
        long minTime = mOption.getScanSpan();
        List<String> existing = mLocationManager.getAllProviders();
        Location lastKnown = null;
        for (String provider : getProviders()) {
            if (!existing.contains(provider)) {
                continue;
            }
            try {
                mLocationManager.requestLocationUpdates(provider, minTime, 0, mSystemListener, Looper.getMainLooper());
                Location location = mLocationManager.getLastKnownLocation(provider);
                if (location != null && (lastKnown == null || location.getTime() > lastKnown.getTime())) {
                    lastKnown = location;
                }
            } catch (SecurityException e) {
                Log.w(TAG, "no permission for " + provider, e);
            }
        }
        if (lastKnown != null) {
            dispatch(lastKnown);
        }
    }

    public void stop() {
        if (!mIsStarted) {
            return;
        }
        mIsStarted = false;
        mLocationManager.removeUpdates(mSystemListener);
    }

    private List<String> getProviders() {
        List<String> providers = new ArrayList<>();
        if (mOption.getLocationMode() != LocationClientOption.LocationMode.Battery_Saving) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        providers.add(LocationManager.NETWORK_PROVIDER);
        return providers;
    }

    private void dispatch(Location location) {
        if (!mIsStarted) {
            return;
        }
        BDLocation bdLocation = new BDLocation();
        bdLocation.mLatitude = location.getLatitude();
        bdLocation.mLongitude = location.getLongitude();
        bdLocation.mRadius = location.hasAccuracy() ? location.getAccuracy() : 0;
        bdLocation.mSpeed = location.hasSpeed() ? location.getSpeed() * 3.6f : 0;
        bdLocation.mLocType = LocationManager.GPS_PROVIDER.equals(location.getProvider())
                ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
        bdLocation.mCoorType = mOption.getCoorType();
        for (BDLocationListener listener : mListeners) {
            listener.onReceiveLocation(bdLocation);
        }
    }
}
