/*
 * Tests the page's location calls through mBridge, with the GPS provider simulated. openWithGps
 * switches GPS on or off and the network provider off before loading the page. fix pushes a GPS
 * fix and idles the main looper so the listener runs. A single request reports once, with the
 * newest fix after a 1.1 s window, and then stops listening. Stopping before a fix sends nothing,
 * and location off opens the system settings. Recording starts and stops the location service, and
 * a running service is not started twice.
 */
package com.melvovel.ih5tobapp.ui.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melvovel.ih5tobapp.service.LocationService;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class JsLocationTest extends WebPageTest {

    /**
     * The manager is set by openWithGps, so fix may only be called after it.
     */
    private LocationManager mLocationManager;

    /**
     * The network provider is off so that GPS alone decides whether location is on.
     */
    private void openWithGps(boolean enabled) {
        mLocationManager = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
        shadowOf(mLocationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        open(mServer.url() + "home/wapp/w201");
    }

    private void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Accuracy 8 is the value the page must get back.
        location.setAccuracy(8);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(mLocationManager).simulateLocation(location);
        // Idling the main looper delivers the fix to the app's listener at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page gets one location, the newest fix 1.1 s after the first, and locating stops. */
    @Test
    public void currentLocationOnce() {
        openWithGps(true);
        mBridge.nativeStartGetLocation("{\"type\":\"wgs84\"}");
        fix(31.0, 121.0);
        advance(1000);
        // The second fix comes 1000 ms after the first, and nothing has been sent yet.
        fix(31.2304, 121.4737);
        assertEquals("", lastJs());
        // After another 100 ms, 1.1 s after the first fix, the newest fix (31.2304, 121.4737) is
        // sent instead of the first.
        advance(100);
        JsonObject result = new JsonParser().parse(awaitJs("getLocationSuccess")).getAsJsonObject();
        assertEquals(31.2304, result.get("latitude").getAsDouble(), 1e-9);
        assertEquals(121.4737, result.get("longitude").getAsDouble(), 1e-9);
        assertEquals(8, result.get("accuracy").getAsFloat(), 1e-6);

        // Clearing lastJs and sending a later fix shows that no second result follows, so locating
        // stopped after one answer.
        mWebView.evaluateJavascript("", null);
        fix(30.0, 120.0);
        advance(2000);
        assertEquals("", lastJs());
    }

    /** After stop no location reaches the page. */
    @Test
    public void stopBeforeFix() {
        openWithGps(true);
        mBridge.nativeStartGetLocation("{\"type\":\"wgs84\"}");
        // Stopping right after the start means the fix below finds no listener.
        mBridge.nativeStopGetLocation();
        fix(31.2304, 121.4737);
        advance(2000);
        assertEquals("", lastJs());
    }

    /** With location off the system's location settings open instead. */
    @Test
    public void locationOffOpensSettings() {
        openWithGps(false);
        mBridge.nativeStartGetLocation("{\"type\":\"wgs84\"}");
        // With GPS off, the call opens the location-source settings instead of locating.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started(mWeb).getAction());
    }

    /** The page starts and stops the location service; a running one is not started twice. */
    @Test
    public void recordLocationStartsAndStopsService() {
        openWithGps(true);
        mBridge.nativeStartRecordLocation();
        // The first record call starts LocationService.
        ComponentName service = shadowOf(mWeb).getNextStartedService().getComponent();
        assertEquals(LocationService.class.getName(), service.getClassName());

        // This tells the activity shadow that LocationService is running, so the next start call
        // sees it as running.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = service;
        shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        mBridge.nativeStartRecordLocation();
        assertEquals("定位服务已在运行", ShadowToast.getTextOfLatestToast());
        // The toast says the service is already running, and no second start is recorded.
        assertNull(shadowOf(mWeb).getNextStartedService());

        mBridge.nativeStopRecordLocation();
        // The stop call stops the same service component.
        assertEquals(service, shadowOf(mWeb).getNextStoppedService().getComponent());
    }
}
