/*
 * Starts the preview only when two independent events have both happened, the camera being opened
 * and the preview surface existing, whichever comes second. openCamera runs after the permission
 * grant and again on each resume. releaseCamera runs on pause and destroy, so the camera is held
 * only while the screen is in the foreground. onCameraOpened gives subclasses a hook to configure
 * the camera before the preview starts.
 */
package com.melvovel.ih5tobapp.base;

import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.melvovel.ih5tobapp.R;
import com.melvovel.ih5tobapp.util.git.ToastUtils;
import com.socks.library.KLog;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;

import java.io.IOException;

/**
 * Shows the back camera's preview on a SurfaceView once the given permissions are allowed, and
 * releases the camera while the screen is paused.
 */
public abstract class CameraPreviewActivity extends BaseActivity implements SurfaceHolder.Callback {

    /**
     * Non-null only between a successful open and the next release; releasing it is left to
     * releaseCamera.
     */
    protected Camera mCamera;
    private SurfaceView mPreviewSv;
    /**
     * Set once the permissions are allowed, so that later resumes reopen the camera without asking
     * again.
     */
    private boolean mPermissionGranted;
    /**
     * Follows the SurfaceHolder callbacks; the preview can only start while the surface exists.
     */
    private boolean mHasSurface;

    /**
     * Asks for the permissions, then opens the camera; a refusal closes the screen.
     */
    protected void startCamera(SurfaceView previewSv, String... permissions) {
        mPreviewSv = previewSv;
        // The callback is registered before the request, so a surface created while the permission
        // dialog is open still sets mHasSurface.
        mPreviewSv.getHolder().addCallback(this);
        new RxPermissions(this)
                .request(permissions)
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

    /**
     * Called with the opened camera before its preview starts.
     */
    protected void onCameraOpened(Camera camera) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Before the first grant this is false, so the first open comes from the permission
        // callback instead.
        if (mPermissionGranted) {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        // Released before super.onPause so the camera is free for other apps while this screen is
        // hidden.
        releaseCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        releaseCamera();
        super.onDestroy();
    }

    private void openCamera() {
        // Guards against a second open, for example when both the grant and onResume arrive, and
        // against opening while the activity is closing.
        if (mCamera != null || isFinishing()) {
            return;
        }
        int cameraId = findBackCamera();
        try {
            // With no back camera listed, the no-argument Camera.open() is tried instead, which
            // returns null on a device without a back-facing camera.
            mCamera = cameraId >= 0 ? Camera.open(cameraId) : Camera.open();
        } catch (RuntimeException e) {
            KLog.i("camera open failed: " + e);
        }
        // Reached when opening threw or returned null. mCamera stays null, so a later resume tries
        // again.
        if (mCamera == null) {
            ToastUtils.showShortToast(R.string.web_toast_camera_unavailable);
            return;
        }
        // The rotation is set before the preview starts.
        mCamera.setDisplayOrientation(getDisplayOrientation(cameraId));
        onCameraOpened(mCamera);
        // If the surface does not exist yet, surfaceCreated starts the preview later.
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
            // The preview callback is cleared before stopping, so no frame is delivered to a
            // camera that is being released.
            mCamera.setPreviewCallback(null);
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
        // A sensor orientation of 90 is assumed when no back camera id is known.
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
        // With a sensor at 90, a screen turned by 90 gives (90 - 90 + 360) % 360 = 0, and a screen
        // turned by 270 gives (90 - 270 + 360) % 360 = 180. Adding 360 keeps the value
        // non-negative before the modulo.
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
        // The preview stops because its drawing surface is going away, but the camera stays open
        // for the next surfaceCreated.
        mHasSurface = false;
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }
}
