package com.melvovel.ih5tobapp.ui;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.melvovel.ih5tobapp.R;
import com.melvovel.ih5tobapp.base.BaseActivity;
import com.melvovel.ih5tobapp.ui.web.WebViewActivity;
import com.melvovel.ih5tobapp.util.git.ToastUtils;
import com.melvovel.ih5tobapp.view.TopBar;
import com.socks.library.KLog;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Maybe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Scans QR codes from the camera preview. With the extra "is_send_msg_back" the text goes back
 * to the caller as "qrcode_msg"; otherwise a web address opens in the web view and any other text
 * is shown on screen.
 */
public class QRCodeActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private TopBar mTopBar;
    private SurfaceView mPreviewSv;
    private TextView mResultTv;

    private Camera mCamera;
    private int mPreviewWidth;
    private int mPreviewHeight;
    private boolean mPermissionGranted;
    private boolean mHasSurface;
    private boolean mDecoding;
    private boolean mFinished;
    private Disposable mDecodeDisposable;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_qrcode;
    }

    @Override
    protected void findView() {
        mTopBar = findViewById(R.id.top_bar);
        mPreviewSv = findViewById(R.id.qrcode_preview_sv);
        mResultTv = findViewById(R.id.qrcode_result_tv);
    }

    @Override
    protected void onLayoutFinished(Bundle savedInstanceState) {
        mTopBar.setTopicText(getString(R.string.web_title_qrcode));
        mPreviewSv.getHolder().addCallback(this);
        new RxPermissions(this)
                .request(Manifest.permission.CAMERA)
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
        if (mDecodeDisposable != null) {
            mDecodeDisposable.dispose();
        }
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
        Camera.Parameters parameters = mCamera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            mCamera.setParameters(parameters);
        }
        Camera.Size size = mCamera.getParameters().getPreviewSize();
        mPreviewWidth = size.width;
        mPreviewHeight = size.height;
        mCamera.setDisplayOrientation(getDisplayOrientation(cameraId));
        mCamera.setPreviewCallback(this);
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

    /**
     * Decodes one frame off the UI thread; frames that arrive meanwhile are skipped.
     */
    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        if (mDecoding || mFinished || data == null || mPreviewWidth == 0) {
            return;
        }
        mDecoding = true;
        final int width = mPreviewWidth;
        final int height = mPreviewHeight;
        mDecodeDisposable = Maybe.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return decode(data, width, height);
            }
        })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(@NonNull String text) throws Exception {
                        mDecoding = false;
                        onDecoded(text);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception {
                        mDecoding = false;
                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {
                        mDecoding = false;
                    }
                });
    }

    /**
     * Returns the text of the QR code in an NV21 frame, or null when none is found.
     */
    static String decode(byte[] data, int width, int height) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        try {
            return new QRCodeReader().decode(bitmap).getText();
        } catch (ReaderException e) {
            return null;
        }
    }

    private void onDecoded(String text) {
        if (mFinished) {
            return;
        }
        KLog.i(text);
        if (getIntent().getBooleanExtra("is_send_msg_back", false)) {
            mFinished = true;
            Intent data = new Intent();
            data.putExtra("qrcode_msg", text);
            setResult(RESULT_OK, data);
            finish();
        } else if (text.regionMatches(true, 0, "http://", 0, 7) || text.regionMatches(true, 0, "https://", 0, 8)) {
            mFinished = true;
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("url", text);
            startActivity(intent);
            finish();
        } else {
            mResultTv.setText(text);
        }
    }
}
