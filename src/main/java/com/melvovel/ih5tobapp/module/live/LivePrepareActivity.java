/*
 * Sets the screen title, then hands the preview SurfaceView and the CAMERA and RECORD_AUDIO
 * permissions to the base class's startCamera; this screen does nothing else.
 */
package com.melvovel.ih5tobapp.module.live;

import android.Manifest;
import android.os.Bundle;
import android.view.SurfaceView;

import com.melvovel.ih5tobapp.R;
import com.melvovel.ih5tobapp.base.CameraPreviewActivity;
import com.melvovel.ih5tobapp.view.TopBar;

/**
 * Live preparation: once camera and microphone are allowed, shows the camera preview.
 */
public class LivePrepareActivity extends CameraPreviewActivity {

    private TopBar mTopBar;
    private SurfaceView mPreviewSv;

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
        startCamera(mPreviewSv, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }
}
