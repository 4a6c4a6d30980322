/*
 * Checks the location service from My info: asking for fine location, starting the service,
 * sending each GPS fix to the server, refusing a second start, and stopping. The service is not
 * run by the framework here; the test builds it from the intent the activity started and feeds
 * fixes through the shadow location manager. Each fix is checked by polling the fake server's
 * record for the member.
 */
package com.melvovel.ih5tobapp.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.melvovel.ih5tobapp.AppTestBase;
import com.melvovel.ih5tobapp.R;
import com.melvovel.ih5tobapp.ui.myinfo.MyInfoActivity;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The location service started and stopped from My info. */
public class LocationServiceTest extends AppTestBase {

    /**
     * Builds a GPS fix stamped with the current wall time and elapsed-realtime, so the service
     * sees it as fresh; accuracy is in metres.
     */
    private static Location fix(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void startedFromMyInfoRecordsEachFixUntilStopped() {
        signIn(MEMBER);
        // Denied first so that tapping start has to go through the permission request.
        shadowOf(mApp).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MyInfoActivity info = launch(MyInfoActivity.class);
        click(info, R.id.start_location_ii);
        ShadowActivity.PermissionsRequest request = shadowOf(info).getLastRequestedPermission();
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The result is delivered by hand; Robolectric does not call it for a recorded request.
        info.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Starting the service is only recorded by the shadow, so the test creates the service
        // from that same intent with start flags 0 and start id 1.
        Intent start = shadowOf(mApp).getNextStartedService();
        assertEquals(LocationService.class.getName(), start.getComponent().getClassName());
        ServiceController<LocationService> service =
                Robolectric.buildService(LocationService.class, start).create().startCommand(0, 1);

        LocationManager manager = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix(31.23, 121.47, 12f));
        waitFor(() -> mServer.locationsOf(MEMBER).size() == 1);
        // The server keeps latitude, longitude and accuracy as doubles; the float 12f converts to
        // 12.0 exactly, and the 1e-6 tolerance covers the coordinates.
        assertArrayEquals(new double[]{31.23, 121.47, 12}, mServer.locationsOf(MEMBER).get(0), 1e-6);
        advance(10000); // the service asks for a fix every 10 s
        shadowOf(manager).simulateLocation(fix(31.24, 121.48, 10f));
        waitFor(() -> mServer.locationsOf(MEMBER).size() == 2);

        // The running-service list starts empty in Robolectric; listing the service here makes the
        // next tap on start report it as running, as the toast assertion shows.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(mApp, LocationService.class);
        shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        click(info, R.id.start_location_ii);
        assertEquals(info.getString(R.string.toast_service_is_running), ShadowToast.getTextOfLatestToast());
        // No second start intent may have been recorded.
        assertNull(shadowOf(mApp).getNextStartedService());

        click(info, R.id.stop_location_ii);
        // filterEquals compares action, data, type, class and categories but not extras, so the
        // stop intent only has to name the same service.
        waitFor(() -> start.filterEquals(shadowOf(mApp).getNextStoppedService()));
        service.destroy();
        // An empty listener list after destroy shows the service unregistered from the location
        // manager.
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
    }
}
