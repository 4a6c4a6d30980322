package com.melvovel.ih5tobapp.module.live;

import android.Manifest;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.melvovel.ih5tobapp.R;
import com.melvovel.ih5tobapp.base.BaseActivity;
import com.melvovel.ih5tobapp.util.git.ToastUtils;
import com.melvovel.ih5tobapp.view.TopBar;
import com.socks.library.KLog;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;

import java.io.IOException;

/**
 * Live preparation: once camera and microphone are allowed, shows the camera preview.
 */
public class LivePrepareActivity extends BaseActivity implements SurfaceHolder.Callback {

    private TopBar mTopBar;
    private SurfaceView mPreviewSv;

    private Camera mCamera;
    private boolean mPermissionGranted;
    private boolean mHasSurface;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_live_prepare;
    }

    @Override
    protected void findView() {
        mTopBar = findViewById(R.id.top_bar);
        mPreviewSv = findViewById(R.id.live_preview_sv);
    }

    @Override
    protected void onLayoutFinished(Bundle savedInstanceState) {
        mTopBar.setTopicText(getString(R.string.web_title_live_prepare));
        mPreviewSv.getHolder().addCallback(this);
        new RxPermissions(this)
                .request(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(@NonNull Boolean granted) throws Exception {
                        if (granted) {
                            mPermissionGranted = true;
                            openCamera();
                        } else {
                            ToastUtils.showShortToast(R.string.web_toast_no_permission);
                            finish();
                        }
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mPermissionGranted) {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        releaseCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        releaseCamera();
        super.onDestroy();
    }

    private void openCamera() {
        if (mCamera != null || isFinishing()) {
            return;
        }
        int cameraId = findBackCamera();
        try {
            mCamera = cameraId >= 0 ? Camera.open(cameraId) : Camera.open();
        } catch (RuntimeException e) {
            KLog.i("camera open failed: " + e);
        }
        if (mCamera == null) {
            ToastUtils.showShortToast(R.string.web_toast_camera_unavailable);
            return;
        }
        mCamera.setDisplayOrientation(getDisplayOrientation(cameraId));
        if (mHasSurface) {
            startPreview();
        }
    }

    private void startPreview() {
        try {
            mCamera.setPreviewDisplay(mPreviewSv.getHolder());
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            KLog.i("preview failed: " + e);
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /** Id of the first back-facing camera, or -1 when none is listed. */
    private static int findBackCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        return -1;
    }

    /** Preview rotation that shows the back camera upright in the current screen rotation. */
    private int getDisplayOrientation(int cameraId) {
        int sensorOrientation = 90;
        if (cameraId >= 0) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            sensorOrientation = info.orientation;
        }
        int degrees = 0;
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        return (sensorOrientation - degrees + 360) % 360;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHasSurface = true;
        if (mCamera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHasSurface = false;
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }
}
