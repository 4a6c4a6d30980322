/*
 * Bridges an H5 page shown in WebViewActivity to native features: the page calls the
 * @JavascriptInterface methods, which act on the activity directly, launch other activities or a
 * service, or delegate to image, audio and location helpers created on first use. Results go back
 * to the page as a complete JavaScript statement such as ih5kit.getUserinfoSuccess({...}); handed
 * to the activity's evaluateJavascript. Bridge methods run on the WebView's JavaBridge thread
 * rather than the UI thread, so view changes and permission requests are first posted through the
 * activity. The helpers are kept in fields so that later calls (stop, pause, native success
 * callbacks) reach the same instance, and onDestroy releases whichever helpers were created.
 */
package com.melvovel.ih5tobapp.ui.web;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.kevin.pictureselector.bean.ImageItem;
import com.melvovel.ih5tobapp.R;
import com.melvovel.ih5tobapp.api.ApiManager;
import com.melvovel.ih5tobapp.bean.api.ApiResponse;
import com.melvovel.ih5tobapp.bean.api.AppUserInfoBean;
import com.melvovel.ih5tobapp.bean.js.JsLocationBean;
import com.melvovel.ih5tobapp.bean.js.JsQRCodeBean;
import com.melvovel.ih5tobapp.bean.js.JsUserInfoBean;
import com.melvovel.ih5tobapp.config.GlobalVariable;
import com.melvovel.ih5tobapp.module.jsutil.BaiduMapActivity;
import com.melvovel.ih5tobapp.module.jsutil.JsAudioManager;
import com.melvovel.ih5tobapp.module.jsutil.JsImageManager;
import com.melvovel.ih5tobapp.module.jsutil.JsLocationUtil;
import com.melvovel.ih5tobapp.service.LocationService;
import com.melvovel.ih5tobapp.ui.QRCodeActivity;
import com.melvovel.ih5tobapp.util.ActivityManager;
import com.melvovel.ih5tobapp.util.MyUtils;
import com.melvovel.ih5tobapp.util.git.LocationUtils;
import com.melvovel.ih5tobapp.util.git.NetworkUtils;
import com.melvovel.ih5tobapp.util.git.SPUtils;
import com.melvovel.ih5tobapp.util.git.ToastUtils;
import com.melvovel.ih5tobapp.util.rx.ErrorConsumer;
import com.melvovel.ih5tobapp.util.rx.NetConsumer;
import com.socks.library.KLog;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class WebInterface {

    /**
     * Owning activity, used as the Context for every intent and service call and as the only route
     * for scripts back to the page.
     */
    public final WebViewActivity mWebViewActivity;

    /**
     * Current location helper; each start call assigns a new one and nativeStopGetLocation clears
     * it back to null.
     */
    private JsLocationUtil mJsLocationUtil;

    /**
     * Shared image helper, created by whichever image call comes first, so that chooseImageSuccess
     * reaches the same manager that began the choice.
     */
    private JsImageManager mJsImageManager;
    public static final String COMPRESSED = "compressed";//压缩
    public static final String ORIGINAL = "original";//原图
    public static final String CAMERA = "camera";//相机
    public static final String ALBUM = "album";//相册
    public static final int CHOOSE_IMG = 0x64;
    /**
     * Audio helper, created only by nativeStartRecord or nativePlayVoice; the pause and stop calls
     * do nothing while it is still null.
     */
    private JsAudioManager mJsAudioManager;

    /**
     * Only stores the activity; no helper is built until the page first needs it.
     */
    public WebInterface(WebViewActivity activity) {
        mWebViewActivity = activity;
    }

    /**
     * Hands the runnable to the activity's own post method, so the view work is scheduled there
     * instead of running on the bridge thread.
     */
    private void post(Runnable runnable) {
        mWebViewActivity.post(runnable);
    }

    /**
     * Every result reaches the page through this method, so callers must pass a full statement
     * including the callback name and trailing semicolon.
     */
    public void evaluateJavascript(final String jsStr) {
        mWebViewActivity.evaluateJavascript(jsStr);
    }


    /**
     * H5回到首页，调用回到首页JS, 会回调这个方法
     */
    @JavascriptInterface
    public void nativeGoToRoot() {
        // Passes this activity to ActivityManager.popActivity, wrapped in a WeakReference.
        ActivityManager.getInstance().popActivity(new WeakReference<Activity>(mWebViewActivity));
    }

    /**
     * 显示标题栏
     */
    @JavascriptInterface
    public void nativeShowNavgationBar() {
        // Posted because the title bar is a view and must not be touched from the bridge thread.
        post(new Runnable() {
            @Override
            public void run() {
                mWebViewActivity.setTopBarVisible(true);
            }
        });
    }

    /**
     * Mirror of nativeShowNavgationBar: it posts the hide request for the same thread reason.
     */
    @JavascriptInterface
    public void nativeHideNavgationBar() {
        post(new Runnable() {
            @Override
            public void run() {
                mWebViewActivity.setTopBarVisible(false);
            }
        });
    }


    /**
     * Answers from the cached GlobalVariable.sJsUserInfoBean when it is set and returns early
     * without a network request; otherwise it fetches the user info on the io scheduler and
     * replies on the main thread.
     */
    @JavascriptInterface
    public void nativeGetUserinfo() {
        if (GlobalVariable.sJsUserInfoBean != null) {
            String userinfo = new Gson().toJson(GlobalVariable.sJsUserInfoBean);
            String jsStr = "ih5kit.getUserinfoSuccess(" + userinfo + ");";
            evaluateJavascript(jsStr);
            return;
        }
        // On failure, ErrorConsumer receives the error and the page gets no getUserinfoSuccess
        // call.
        ApiManager.getInstance()
                .getApi()
                .getAppUserInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NetConsumer<AppUserInfoBean>() {
                    // Maps the API bean onto the bean the page expects: the id is turned into text
                    // (42 becomes "42") and app_token comes from the stored "login_id" preference
                    // rather than from the response.
                    @Override
                    protected void onSucceed(ApiResponse<AppUserInfoBean> body, AppUserInfoBean data) {
                        JsUserInfoBean jsUserInfoBean = new JsUserInfoBean();
                        jsUserInfoBean.setId(String.valueOf(data.getId()));
                        jsUserInfoBean.setUid(data.getUid());
                        jsUserInfoBean.setNickname(data.getNickname());
                        jsUserInfoBean.setPhoto_url(data.getPhoto_url());
                        jsUserInfoBean.setApp_token(SPUtils.getString("login_id"));
                        // Caching here is what lets later calls take the early-return path above.
                        GlobalVariable.sJsUserInfoBean = jsUserInfoBean;
                        String userinfo = new Gson().toJson(jsUserInfoBean);
                        String jsStr = "ih5kit.getUserinfoSuccess(" + userinfo + ");";
                        evaluateJavascript(jsStr);
                    }
                }, new ErrorConsumer());

    }

    /**
     * The page's JSON is parsed into a JsLocationBean and sent to BaiduMapActivity under the
     * "location" extra; nothing is returned to the page.
     */
    @JavascriptInterface
    public void nativeOpenLocation(String paramsJson) {
        KLog.i("params:  " + paramsJson);
        JsLocationBean jsLocationBean = new Gson().fromJson(paramsJson, JsLocationBean.class);
        Intent intent = new Intent(mWebViewActivity, BaiduMapActivity.class);
        intent.putExtra("location", jsLocationBean);
        mWebViewActivity.startActivity(intent);
    }

    /**
     * The permission request is posted to the activity; filter passes only a true result, which
     * RxPermissions emits for a multi-permission request when all permissions are granted, so a
     * denial ends the call silently.
     */
    @JavascriptInterface
    public void nativeStartGetLocation(final String param) {
        mWebViewActivity.post(new Runnable() {
            @Override
            public void run() {
                new RxPermissions(mWebViewActivity)
                        .request(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE)
                        .filter(new Predicate<Boolean>() {
                            @Override
                            public boolean test(@NonNull Boolean aBoolean) throws Exception {
                                return aBoolean;
                            }
                        }).subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(@NonNull Boolean aBoolean) throws Exception {
                        // When location services are off, the user is sent to the system setting
                        // and the call ends; the page has to call again afterwards.
                        if (!LocationUtils.isLocationEnabled()) {
                            MyUtils.getInstance().startLocationSystem(mWebViewActivity);
                            return;
                        }
                        // Only the type field of the parsed parameter is used, and it is handed to
                        // the helper to select the kind of location result.
                        JsLocationBean jsLocationBean = new Gson().fromJson(param, JsLocationBean.class);
                        String locationType = jsLocationBean.getType();
                        mJsLocationUtil = new JsLocationUtil(WebInterface.this, locationType, new JsLocationUtil.onLocationCallback() {
                            @Override
                            public void onLocationCallback(String locationBeanJson) {
                                KLog.i(locationBeanJson);
                                String jsStr = "ih5kit.getLocationSuccess(" + locationBeanJson + ");";
                                evaluateJavascript(jsStr);
                            }
                        });

                    }
                });
            }
        });

    }

    /**
     * Same flow as the one-argument overload, except that no parameter is parsed and the helper
     * receives a null type.
     */
    @JavascriptInterface
    public void nativeStartGetLocation() {
        mWebViewActivity.post(new Runnable() {
            @Override
            public void run() {
                new RxPermissions(mWebViewActivity)
                        .request(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE)
                        .filter(new Predicate<Boolean>() {
                            @Override
                            public boolean test(@NonNull Boolean aBoolean) throws Exception {
                                return aBoolean;
                            }
                        }).subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(@NonNull Boolean aBoolean) throws Exception {
                        if (!LocationUtils.isLocationEnabled()) {
                            MyUtils.getInstance().startLocationSystem(mWebViewActivity);
                            return;
                        }
                        KLog.i();
                        mJsLocationUtil = new JsLocationUtil(WebInterface.this, null, new JsLocationUtil.onLocationCallback() {
                            @Override
                            public void onLocationCallback(String locationBeanJson) {
                                KLog.i(locationBeanJson);
                                String jsStr = "ih5kit.getLocationSuccess(" + locationBeanJson + ");";
                                evaluateJavascript(jsStr);
                            }
                        });

                    }
                });
            }
        });
    }


    /**
     * Stopping and then nulling the field means a later onDestroy will not touch a helper that was
     * already stopped.
     */
    @JavascriptInterface
    public void nativeStopGetLocation() {
        if (mJsLocationUtil != null) {
            mJsLocationUtil.stopLocation();
            mJsLocationUtil = null;
        }
    }


    /**
     * Uses the same permission and location-enabled gates as nativeStartGetLocation, then starts
     * LocationService in the background instead of sending any result to the page.
     */
    @JavascriptInterface
    public void nativeStartRecordLocation() {
        mWebViewActivity.post(new Runnable() {
            @Override
            public void run() {
                new RxPermissions(mWebViewActivity)
                        .request(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE)
                        .filter(new Predicate<Boolean>() {
                            @Override
                            public boolean test(@NonNull Boolean aBoolean) throws Exception {
                                return aBoolean;
                            }
                        }).subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(@NonNull Boolean aBoolean) throws Exception {
                        if (!LocationUtils.isLocationEnabled()) {
                            MyUtils.getInstance().startLocationSystem(mWebViewActivity);
                            return;
                        }
                        String locationServiceName = LocationService.class.getName();
                        // The running check is done by class name; if the service is already
                        // running, a toast is shown and it is not started a second time.
                        boolean serviceWork = MyUtils.isServiceWork(locationServiceName);
                        if (serviceWork) {
                            ToastUtils.showShortToast(R.string.toast_service_is_running);
                            return;
                        }
                        Intent intent = new Intent(mWebViewActivity, LocationService.class);
                        mWebViewActivity.startService(intent);
                    }
                });
            }
        });

    }

    /**
     * Issues stopService whether or not the service is running.
     */
    @JavascriptInterface
    public void nativeStopRecordLocation() {
        Intent intent = new Intent(mWebViewActivity, LocationService.class);
        mWebViewActivity.stopService(intent);
    }

    /**
     * Each image call below uses the same lazy creation, so they work in any order.
     */
    @JavascriptInterface
    public void nativeChooseImage(String params) {
        if (mJsImageManager == null) {
            mJsImageManager = new JsImageManager(this);
        }
        mJsImageManager.chooseImage(params);
    }

    /**
     * Not exposed to JavaScript: it hands the picked ImageItem list to the shared image manager,
     * creating one first if no image call has been made yet.
     */
    public void chooseImageSuccess(ArrayList<ImageItem> datas) {
        if (mJsImageManager == null) {
            mJsImageManager = new JsImageManager(this);
        }
        mJsImageManager.chooseImageSuccess(datas);
    }

    @JavascriptInterface
    public void nativePreviewImage(String param) {
        if (mJsImageManager == null) {
            mJsImageManager = new JsImageManager(this);
        }
        mJsImageManager.previewImage(param);
    }

    @JavascriptInterface
    public void nativeSetMediaInfo(String params) {
        if (mJsImageManager == null) {
            mJsImageManager = new JsImageManager(this);
        }
        mJsImageManager.nativeSetMediaInfo(params);
    }

    /**
     * 上传图片到服务器
     */
    @JavascriptInterface
    public void nativeUploadImage(String params) {
        if (mJsImageManager == null) {
            mJsImageManager = new JsImageManager(this);
        }
        mJsImageManager.uploadImage(params);
    }

    /**
     * 把服务器的图片下载到本地
     */
    @JavascriptInterface
    public void nativeDownloadImage(String param) {
        if (mJsImageManager == null) {
            mJsImageManager = new JsImageManager(this);
        }
        mJsImageManager.downloadImage(param);
    }

    @JavascriptInterface
    public void nativeGetLocalImgData(String params) {
        if (mJsImageManager == null) {
            mJsImageManager = new JsImageManager(this);
        }
        mJsImageManager.getLocalData(params);
    }

    /**
     * Starting a recording is what creates the audio helper that the stop, pause and end callbacks
     * rely on.
     */
    @JavascriptInterface
    public void nativeStartRecord() {
        if (mJsAudioManager == null) {
            mJsAudioManager = new JsAudioManager(this);
        }
        mJsAudioManager.startRecord();
    }

    /**
     * Calling stop before any start does nothing.
     */
    @JavascriptInterface
    public void nativeStopRecord() {
        if (mJsAudioManager != null) {
            mJsAudioManager.stopRecord();
        }
    }

    /**
     * Wraps the recorded file path as localId; for the path /a.amr the page receives
     * ih5kit.stopRecordSuccess({"localId":"/a.amr"}); and JsonObject escapes any quotes in the
     * path.
     */
    public void nativeStopRecordSuccess(String audioPath) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("localId", audioPath);
        String msg = jsonObject.toString();
        String jsStr = "ih5kit.stopRecordSuccess(" + msg + ");";
        evaluateJavascript(jsStr);
    }

    /**
     * Sends the same localId payload as nativeStopRecordSuccess, but to the page's
     * onVoiceRecordEnd callback.
     */
    public void nativeStopRecordComplete(String audioPath) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("localId", audioPath);
        String msg = jsonObject.toString();
        String jsStr = "ih5kit.onVoiceRecordEnd(" + msg + ");";
        evaluateJavascript(jsStr);
    }

    /**
     * localId is the value the page received earlier from a record callback; playing creates the
     * helper if recording never did.
     */
    @JavascriptInterface
    public void nativePlayVoice(String localId) {
        if (mJsAudioManager == null) {
            mJsAudioManager = new JsAudioManager(this);
        }
        mJsAudioManager.playVoice(localId);
    }

    /**
     * Pausing or stopping playback does nothing when no audio helper exists.
     */
    @JavascriptInterface
    public void nativePauseVoice(String localId) {
        if (mJsAudioManager != null) {
            mJsAudioManager.pauseVoice(localId);
        }
    }

    @JavascriptInterface
    public void nativeStopVoice(String localId) {
        if (mJsAudioManager != null) {
            mJsAudioManager.stopVoice(localId);
        }
    }

    /**
     * Sent when playback ends, again keyed by localId, so the page can tell which clip finished.
     */
    public void onVoicePlayEnd(String audioPath) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("localId", audioPath);
        String msg = jsonObject.toString();
        String jsStr = "ih5kit.onVoicePlayEnd(" + msg + ");";
        evaluateJavascript(jsStr);
    }

    /**
     * Maps the NetworkUtils enum to the label the page sees; for example, Wi-Fi yields
     * ih5kit.getNetworkTypeSuccess({"networkType":"wifi"}); and a constant missing from the switch
     * leaves the empty string.
     */
    @JavascriptInterface
    public void nativeGetNetworkType() {
        NetworkUtils.NetworkType networkType = NetworkUtils.getNetworkType();
        String netType = "";
        switch (networkType) {
            case NETWORK_2G:
                netType = "2G";
                break;
            case NETWORK_3G:
                netType = "3G";
                break;
            case NETWORK_4G:
                netType = "4G";
                break;
            case NETWORK_NO:
                // The no-network case sends a Chinese label, unlike the English labels for the
                // other cases.
                netType = "无网络";
                break;
            case NETWORK_UNKNOWN:
                netType = "unknow";
                break;
            case NETWORK_WIFI:
                netType = "wifi";
                break;
        }
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("networkType", netType);
        String msg = jsonObject.toString();
        String jsStr = "ih5kit.getNetworkTypeSuccess(" + msg + ");";
        evaluateJavascript(jsStr);
    }

    /**
     * Only needResult equal to 1 adds is_send_msg_back=true; any other value opens the scanner
     * without that extra. The decoded text arrives later through onScanQRSuccess.
     */
    @JavascriptInterface
    public void nativeScanQRCode(String paramsJson) {
        JsQRCodeBean jsQRCodeBean = new Gson().fromJson(paramsJson, JsQRCodeBean.class);
        boolean isDecode = false;
        if (jsQRCodeBean.getNeedResult() == 1) {
            isDecode = true;
        }
        Intent intent = new Intent(mWebViewActivity, QRCodeActivity.class);
        if (isDecode) {
            intent.putExtra("is_send_msg_back", true);
        }
        // Request code 1 is the value the activity's result handling must match.
        mWebViewActivity.startActivityForResult(intent, 1);
    }

    /**
     * Reads the qrcode_msg extra; if it is absent, Gson stores JSON null, so the page receives
     * {"resultStr":null}.
     */
    public void onScanQRSuccess(Intent data) {
        String msg = data.getStringExtra("qrcode_msg");
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("resultStr", msg);
        String jsonStr = jsonObject.toString();
        String jsStr = "ih5kit.scanQRCodeSuccess(" + jsonStr + ");";
        evaluateJavascript(jsStr);
    }


    public void onStop() {
    }

    /**
     * Releases only the helpers that were actually created. LocationService started by
     * nativeStartRecordLocation keeps running until nativeStopRecordLocation is called.
     */
    public void onDestroy() {
        if (mJsAudioManager != null) {
            mJsAudioManager.onDestroy();
        }
        if (mJsLocationUtil != null) {
            mJsLocationUtil.onDestroy();
        }
        if (mJsImageManager != null) {
            mJsImageManager.onDestroy();
        }
    }

    private void requestPermission() {

    }
}
