/*
 * Test screen with two entries, each starting another activity through toActivity: test_ii opens
 * WebViewActivity and live_camera_ii opens LivePrepareActivity. Listeners are attached in
 * findView, and onLayoutFinished does nothing more.
 */
package com.melvovel.ih5tobapp.ui.myinfo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.melvovel.ih5tobapp.R;
import com.melvovel.ih5tobapp.base.BaseActivity;
import com.melvovel.ih5tobapp.module.live.LivePrepareActivity;
import com.melvovel.ih5tobapp.ui.web.WebViewActivity;

public class TestActivity extends BaseActivity implements View.OnClickListener {

    /*===============================
     * L - Layout
     *===============================*/
    @Override
    protected int getLayoutId() {
        return R.layout.activity_test;
    }

    /*===============================
     * X - UI
     *===============================*/
    @Override
    protected void findView() {
        // The activity itself is the click listener for both views, and onClick tells them apart
        // by id.
        findViewById(R.id.test_ii).setOnClickListener(this);
        findViewById(R.id.live_camera_ii).setOnClickListener(this);
    }

    /*===============================
     * I - Init
     *===============================*/
    @Override
    protected void onLayoutFinished(Bundle savedInstanceState) {

    }
    /*===============================
     * L - Listener
     *===============================*/
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.test_ii:
                toActivity(WebViewActivity.class);
                break;

            case R.id.live_camera_ii:
                toActivity(LivePrepareActivity.class);
                break;

        }
    }

    /*===============================
     * M - Methods
     *===============================*/
    private void toActivity(Class<?> clz) {
        // Starts the target with an explicit Intent that carries no extras. This activity is not
        // finished, so it stays in the back stack.
        startActivity(new Intent(this, clz));


    }

}
