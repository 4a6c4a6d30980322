/*
 * Footer for the system message list that switches between a loading indicator and an end-of-list
 * view. It starts in the loading state; toEnd shows the end view and hasMoreData goes back to
 * loading. Only one of the two views is visible at a time.
 */
package com.melvovel.ih5tobapp.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.melvovel.ih5tobapp.R;

public class SysMsgFootView extends FrameLayout {

    private View mLoadingView;
    private View mEndView;

    public SysMsgFootView(@NonNull Context context) {
        this(context, null);
    }

    public SysMsgFootView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Inflating into this before init is required so findViewById can find foot_loading and
        // foot_end.
        LayoutInflater.from(context).inflate(R.layout.item_system_msg_foot, this);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        mLoadingView = findViewById(R.id.foot_loading);
        mEndView = findViewById(R.id.foot_end);

        mLoadingView.setVisibility(VISIBLE);
        mEndView.setVisibility(GONE);
    }

    public void toEnd() {
        // GONE rather than INVISIBLE, so the hidden view takes no space in the footer.
        mLoadingView.setVisibility(GONE);
        mEndView.setVisibility(VISIBLE);
    }

    public void hasMoreData() {
        mLoadingView.setVisibility(VISIBLE);
        mEndView.setVisibility(GONE);
    }
}
