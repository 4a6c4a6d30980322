/*
 * Takes a single location fix from the Baidu LocationClient and hands it to a callback as JSON.
 * The constructor registers this object as listener, configures the client with a 1000 ms scan
 * span and starts it. onReceiveLocation stores every non-null fix, and on the first one it starts
 * a 1100 ms timer. When the timer fires, the newest stored fix goes through transmitLocationInfo
 * to the onLocationCallback listener as JsLocationBean JSON, and onDestroy then stops the client
 * and unregisters the listener.
 */
package com.melvovel.ih5tobapp.module.jsutil;

import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.gson.Gson;
import com.melvovel.ih5tobapp.bean.js.JsLocationBean;
import com.melvovel.ih5tobapp.ui.web.WebInterface;
import com.melvovel.ih5tobapp.util.git.LocationUtils;
import com.melvovel.ih5tobapp.util.git.Utils;
import com.socks.library.KLog;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class JsLocationUtil implements BDLocationListener {

    private LocationClientOption mOption;
    private LocationClient mLocationClient;
    /**
     * Counts non-null fixes; only the value 1 starts the timer, so later fixes are just appended
     * to the list.
     */
    private int count = 0;
    private final WebInterface mWebInterface;
    private onLocationCallback mListener;
    /**
     * Holds every fix received since start; the timer reports the last entry.
     */
    private List<BDLocation> mBdLocationList;

    /**
     * Hold the values of the most recent report; mSpeed keeps its previous value when a non-GPS
     * fix arrives.
     */
    private int mLocType;
    private float mRadius;
    private double mLatitude;
    private double mLongitude;
    private float mSpeed;
    private int mSpan;
    private String mCoorType;

    public JsLocationUtil(WebInterface webInterface, String type, onLocationCallback listener) {
        mWebInterface = webInterface;
        mLocationClient = new LocationClient(Utils.getContext());
        mListener = listener;
        mLocationClient.registerLocationListener(this);
        initLocation(type);
    }

    public void onDestroy() {
        KLog.i("count: " + count);
        mLocationClient.stop();
        mLocationClient.unRegisterLocationListener(this);
    }

    /**
     * GPS enabled selects high accuracy, otherwise an enabled network selects battery saving, and
     * with neither the option's default mode is left.
     */
    private void initLocation(String type) {
        mOption = new LocationClientOption();
        if (LocationUtils.isGpsEnabled()){
            mOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        }else if (LocationUtils.isNetworkEnabled()){
            mOption.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
        }
        if (type != null && !TextUtils.isEmpty(type) && "wgs84".equals(type)){
        }
        // request interval in milliseconds
        mSpan = 1000;
        mOption.setScanSpan(mSpan);
        mOption.setIsNeedAddress(true);
        mOption.setOpenGps(true);
        mOption.setLocationNotify(true);
        mOption.setIsNeedLocationDescribe(true);
        mOption.setIsNeedLocationPoiList(true);
        mOption.setIgnoreKillProcess(false);
        mOption.SetIgnoreCacheException(false);
        mOption.setEnableSimulateGps(false);
        mLocationClient.setLocOption(mOption);

        // The list and counter are reset before start, so the first fix after start triggers the
        // report.
        mBdLocationList = new ArrayList<>();
        count = 0;
        mLocationClient.start();
    }

    @Override
    public void onReceiveLocation(BDLocation bdLocation) {
        if (bdLocation != null){
            count++;
            mBdLocationList.add(bdLocation);

            // on the first fix, wait briefly, then report the latest location and stop
            if (count == 1){
                // Observable.timer emits on RxJava's computation scheduler, so the report and the
                // listener run off the main thread. The 1100 ms delay is just over the 1000 ms
                // span, so a fix that follows in time is the one reported.
                Observable.timer(1100, TimeUnit.MILLISECONDS).subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        BDLocation lastBdLocation = mBdLocationList.get(mBdLocationList.size() - 1);
                        transmitLocationInfo(lastBdLocation);
                        onDestroy();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // If the timer fails, the page still gets a reply, built from a default
                        // BDLocation.
                        transmitLocationInfo(new BDLocation());  // empty location
                        onDestroy();
                    }
                });

            }
        }
    }

    private void transmitLocationInfo(BDLocation bdLocation) {
        mLatitude = bdLocation.getLatitude();
        mLongitude = bdLocation.getLongitude();
        mRadius = bdLocation.getRadius();
        mLocType = bdLocation.getLocType();
        mCoorType = bdLocation.getCoorType();
        if (mLocType == BDLocation.TypeGpsLocation) {
            mSpeed = bdLocation.getSpeed();
        }

        String addrStr = bdLocation.getAddrStr();
        KLog.i("addrStr: " + addrStr);

        // This text is only logged; the JSON sent carries latitude, longitude, speed and accuracy,
        // and leaves out the coordinate type and address.
        StringBuffer sb = new StringBuffer();
        sb.append("Type:");
        sb.append(mCoorType);
        sb.append(",\u7eac\u5ea6:");
        sb.append(mLatitude);
        sb.append(",\u7eac\u5ea6\uff1a");
        sb.append(mLongitude);
        sb.append(",\u901f\u5ea6\uff1a");
        sb.append(mSpeed);
        sb.append("\u516c\u91cc\u6bcf\u5c0f\u65f6");
        sb.append(",\u4f4d\u7f6e\u7cbe\u5ea6\uff1a");
        sb.append(mRadius);
        String info =  sb.toString();
        KLog.i("info:" + info);

        JsLocationBean jsLocationBean = new JsLocationBean();
        jsLocationBean.setLatitude(mLatitude);
        jsLocationBean.setLongitude(mLongitude);
        jsLocationBean.setSpeed(mSpeed);
        // The location radius is reported as accuracy.
        jsLocationBean.setAccuracy(mRadius);
        String result = new Gson().toJson(jsLocationBean);
        // The listener passed to the constructor is called directly, so it must not be null.
        mListener.onLocationCallback(result);
    }

    @Override
    public void onConnectHotSpotMessage(String s, int i) {
    }

    public interface onLocationCallback{
        void onLocationCallback(String result);
    }

    /**
     * Unlike onDestroy, this stops the client but keeps the listener registered.
     */
    public void stopLocation() {
        mLocationClient.stop();
    }
}
