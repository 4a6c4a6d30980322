/*
 * Tells whether a location can be had by asking the system LocationManager whether the GPS or
 * network provider is on. A missing LocationManager counts as off.
 */
package com.melvovel.ih5tobapp.util.git;

import android.content.Context;
import android.location.LocationManager;

public class LocationUtils {

    /**
     * True when the GPS or the network provider is on.
     */
    public static boolean isLocationEnabled() {
        return isGpsEnabled() || isNetworkEnabled();
    }

    public static boolean isGpsEnabled() {
        return isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean isNetworkEnabled() {
        return isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private static boolean isProviderEnabled(String provider) {
        LocationManager lm = (LocationManager) Utils.getContext().getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isProviderEnabled(provider);
    }
}
