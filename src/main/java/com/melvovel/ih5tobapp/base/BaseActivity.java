/*
 * The same WeakReference object is registered with ActivityManager on creation and removed on
 * destruction, so the manager can match the entry without holding the activity strongly.
 * Subclasses supply the layout and do their setup only through the three abstract hooks.
 */
package com.melvovel.ih5tobapp.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.melvovel.ih5tobapp.R;
import com.melvovel.ih5tobapp.util.ActivityManager;

import java.lang.ref.WeakReference;

/**
 * Sets the layout, then calls getLayoutId(), findView() and onLayoutFinished(Bundle) in that order.
 * The activity is tracked by ActivityManager while it lives, and a TopBar's back text goes back.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private WeakReference<Activity> mWrActivity;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This exact reference object is passed to removeActivity in onDestroy, so it must be kept
        // in this field.
        mWrActivity = new WeakReference<Activity>(this);
        ActivityManager.getInstance().pushActivity(mWrActivity);
        setContentView(getLayoutId());
        // Looked up only after setContentView. Layouts without this id skip the listener.
        View backView = findViewById(R.id.top_left_tv);
        if (backView != null) {
            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
        // findView runs once the content view is set, and onLayoutFinished runs once views are
        // found. savedInstanceState is null on a fresh start.
        findView();
        onLayoutFinished(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        ActivityManager.getInstance().removeActivity(mWrActivity);
        super.onDestroy();
    }

    protected abstract int getLayoutId();

    protected abstract void findView();

    protected abstract void onLayoutFinished(Bundle savedInstanceState);
}
