/*
 * The camera is started through the base class; once it opens, continuous focus is set if offered,
 * the preview size is stored and each preview frame reaches onPreviewFrame. A frame is decoded on
 * the computation scheduler, at most one at a time, and any text found is handled on the main
 * thread in onDecoded. mFinished stops all further frames once the screen has sent its result or
 * opened a page.
 */
package com.melvovel.ih5tobapp.ui;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.melvovel.ih5tobapp.R;
import com.melvovel.ih5tobapp.base.CameraPreviewActivity;
import com.melvovel.ih5tobapp.ui.web.WebViewActivity;
import com.melvovel.ih5tobapp.view.TopBar;
import com.socks.library.KLog;

import io.reactivex.Maybe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Scans QR codes from the camera preview. With the extra "is_send_msg_back" the text goes back
 * to the caller as "qrcode_msg"; otherwise a web address opens in the web view and any other text
 * is shown on screen.
 */
public class QRCodeActivity extends CameraPreviewActivity implements Camera.PreviewCallback {

    private TopBar mTopBar;
    private SurfaceView mPreviewSv;
    private TextView mResultTv;

    /**
     * Preview size read in onCameraOpened; the width stays 0 until then, which onPreviewFrame uses
     * to skip early frames.
     */
    private int mPreviewWidth;
    private int mPreviewHeight;
    /**
     * True while a decode is in flight; it is set and cleared on the main thread.
     */
    private boolean mDecoding;
    /**
     * Set once a result has been handed on; no frame is decoded after that.
     */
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
        startCamera(mPreviewSv, Manifest.permission.CAMERA);
    }

    @Override
    protected void onDestroy() {
        // Stops a pending result from reaching an activity that is going away.
        if (mDecodeDisposable != null) {
            mDecodeDisposable.dispose();
        }
        super.onDestroy();
    }

    @Override
    protected void onCameraOpened(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        // Continuous picture focus is used only when the camera lists it; otherwise the default
        // mode stays.
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(parameters);
        }
        // Size read from the parameters as the camera now holds them, after any focus change.
        Camera.Size size = camera.getParameters().getPreviewSize();
        mPreviewWidth = size.width;
        mPreviewHeight = size.height;
        camera.setPreviewCallback(this);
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
        // Copied into finals for the background callable.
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
                    // A null from the callable makes the Maybe complete empty, so this handler
                    // runs only when a code was read; the other two handlers clear the flag for
                    // errors and for frames without a code, so scanning continues.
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
        // Uses the first width times height bytes, the luminance plane of the NV21 frame, over the
        // full frame and without mirroring.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        try {
            return new QRCodeReader().decode(bitmap).getText();
        } catch (ReaderException e) {
            // Only a ReaderException, raised when no code is found or it cannot be read, becomes
            // null.
            return null;
        }
    }

    private void onDecoded(String text) {
        // A decode that finishes after the first result has been handled is dropped.
        if (mFinished) {
            return;
        }
        KLog.i(text);
        if (getIntent().getBooleanExtra("is_send_msg_back", false)) {
            // With "is_send_msg_back" set, any text, web addresses included, goes back to the
            // caller.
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
            // mFinished stays false here, so scanning goes on and a later code replaces the shown
            // text.
            mResultTv.setText(text);
        }
    }
}
