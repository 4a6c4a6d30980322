/*
 * Starts the app's process-wide services once, when the application object is created. onCreate
 * calls the private init helpers one after another: the utility holder bound to this application,
 * tagged logging, the cloud push channel with two vendor auxiliary channels, crash collection, the
 * map coordinate type and the image picker's defaults. Logging is set up before the push channel
 * because the push callbacks log their outcome through KLog.
 */
package com.melvovel.ih5tobapp.base;

import android.content.Context;
import android.support.multidex.MultiDexApplication;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.alibaba.sdk.android.push.register.HuaWeiRegister;
import com.alibaba.sdk.android.push.register.MiPushRegister;
import com.baidu.mapapi.CoordType;
import com.baidu.mapapi.SDKInitializer;
import com.kevin.pictureselector.ImagePicker;
import com.kevin.pictureselector.view.CropImageView;
import com.melvovel.ih5tobapp.module.jsutil.GlideImageLoader;
import com.melvovel.ih5tobapp.util.git.CrashUtils;
import com.melvovel.ih5tobapp.util.git.Utils;
import com.socks.library.KLog;

public class MyApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        initUtils();
        initKLog();
        initCloudChannel(getApplicationContext());
        initBugCollection();
        initBdLocation();
        initPictureSelector();
    }

    private void initBugCollection() {
        CrashUtils.getInstance()
                .init();
    }

    private void initUtils() {
        Utils.init(this);
    }

    private void initKLog() {
        // The first argument turns log output on and the second is the global tag put on every
        // KLog line.
        KLog.init(true, "ih5");
    }

    private void initCloudChannel(final Context applicationContext) {
        PushServiceFactory.init(applicationContext);
        CloudPushService pushService = PushServiceFactory.getCloudPushService();
        // Registration completes through the callback, so the two vendor auxiliary channels are
        // registered only after the main channel succeeds; on failure only the error code and
        // message are logged.
        pushService.register(applicationContext, new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                KLog.i("init cloudchannel success");
                MiPushRegister.register(applicationContext, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY"); // 初始化小米辅助推送
                HuaWeiRegister.register(applicationContext); // 接入华为辅助推送
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                KLog.i("init cloudchannel failed -- errorcode:" + errorCode + " -- errorMessage:" + errorMessage);
            }
        });
    }

    private void initBdLocation() {
        // From here on the map SDK treats coordinates as GCJ02 rather than its own default type.
        SDKInitializer.setCoordType(CoordType.GCJ02); //设置百度地图坐标为国测局加密坐标
    }

    private void initPictureSelector(){
        ImagePicker imagePicker = ImagePicker.getInstance();
        imagePicker.setImageLoader(GlideImageLoader.getInstance());   //设置图片加载器
        // At most 9 images per pick; cropping is turned off below, so the crop frame and output
        // sizes only matter if cropping is enabled later.
        imagePicker.setSelectLimit(9);              //选中数量限制
        imagePicker.setShowCamera(true);                      //显示拍照按钮
        imagePicker.setOriginalOnly(false);                   //是否只显示原图
        imagePicker.setCompressedOnly(false);                 //是否只显示压缩图
        imagePicker.setCrop(false);                           //允许裁剪（单选才有效）
        imagePicker.setSaveRectangle(true);                   //是否按矩形区域保存
        // A rectangular frame uses both the focus width and height, unlike a circle, which takes
        // the smaller of the two.
        imagePicker.setStyle(CropImageView.Style.RECTANGLE);  //裁剪框的形状
        imagePicker.setFocusWidth(800);                       //裁剪框的宽度。单位像素（圆形自动取宽高最小值）
        imagePicker.setFocusHeight(800);                      //裁剪框的高度。单位像素（圆形自动取宽高最小值）
        imagePicker.setOutPutX(1000);               //保存文件的宽度。单位像素
        imagePicker.setOutPutY(1000);              //保存文件的高度。单位像素
    }
}
