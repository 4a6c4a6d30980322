/*
 * A Baidu LocationClient is built and started in onCreate, so locating begins when the service is
 * created, not per start command. Each GPS or network fix reaches the listener and is sent with
 * latitude, longitude and radius to the server's recordLocation call on the io scheduler; replies
 * and errors are only logged. onDestroy stops the client and removes the listener.
 */
package com.melvovel.ih5tobapp.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.melvovel.ih5tobapp.api.ApiManager;
import com.melvovel.ih5tobapp.bean.api.ApiResponse;
import com.socks.library.KLog;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * Started service that keeps locating the device and records every fix on the server.
 */
public class LocationService extends Service {

    /**
     * Interval between location requests in milliseconds, here 10 seconds.
     */
    private static final int SCAN_SPAN = 10000;

    private LocationClient mLocationClient;

    private final BDLocationListener mLocationListener = new BDLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            if (bdLocation == null) {
                return;
            }
            int locType = bdLocation.getLocType();
            // Other location types, such as failed fixes, are dropped rather than sent.
            if (locType == BDLocation.TypeGpsLocation || locType == BDLocation.TypeNetWorkLocation) {
                recordLocation(bdLocation);
            }
        }

        @Override
        public void onConnectHotSpotMessage(String s, int i) {
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mLocationClient = new LocationClient(getApplicationContext());
        LocationClientOption option = new LocationClientOption();
        // High-accuracy mode, GCJ-02 coordinates and GPS on; the scan span makes the client report
        // repeatedly instead of once.
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setCoorType("gcj02");
        option.setScanSpan(SCAN_SPAN);
        option.setOpenGps(true);
        mLocationClient.setLocOption(option);
        mLocationClient.registerLocationListener(mLocationListener);
        mLocationClient.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it; the intent itself
        // is unused.
        return START_STICKY;
    }

    private void recordLocation(BDLocation bdLocation) {
        // The fix's radius is sent as its accuracy; the error consumer logs a failed request so it
        // does not reach RxJava's global error handler.
        ApiManager.getInstance()
                .getApi()
                .recordLocation(bdLocation.getLatitude(), bdLocation.getLongitude(), bdLocation.getRadius())
                .subscribeOn(Schedulers.io())
                .subscribe(new Consumer<ApiResponse<String>>() {
                    @Override
                    public void accept(@NonNull ApiResponse<String> response) throws Exception {
                        KLog.i("record location: " + response);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception {
                        KLog.i("record location failed: " + throwable);
                    }
                });
    }

    @Override
    public void onDestroy() {
        // Stops locating and detaches the listener, so no further fixes are sent after
        // destruction.
        mLocationClient.stop();
        mLocationClient.unRegisterLocationListener(mLocationListener);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
