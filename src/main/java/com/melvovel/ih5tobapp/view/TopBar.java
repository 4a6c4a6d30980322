/*
 * Title bar view that inflates its own layout, reads XML attributes once and sets up left text
 * with an optional back icon, a title, colours and a bottom line. The child views are public
 * fields, so callers can change them directly beyond the two text setters.
 */
package com.melvovel.ih5tobapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melvovel.ih5tobapp.R;

public class TopBar extends FrameLayout {

    private String mLeftContent;
    private String mTopicContent;
    public TextView mLeftTv;
    public TextView mTopicTv;
    private boolean mBackVisible;
    private boolean mBottomLineVisible;
    public FrameLayout mContainer;
    private int mTextColor;
    private int mBgColor;
    public View mBottomLine;
    private Drawable mLeftDrawable;

    public TopBar(@NonNull Context context) {
        this(context, null);
    }

    public TopBar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_top_bar, this);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TopBar);
        // Values are read by position in the TopBar styleable array, so the indices must match
        // that order. Missing booleans show the back icon and bottom line, and missing colours
        // read as 0.
        mTopicContent = typedArray.getString(6);
        mLeftContent = typedArray.getString(3);
        mBackVisible = typedArray.getBoolean(2, true);
        mBottomLineVisible = typedArray.getBoolean(1, true);
        mTextColor = typedArray.getColor(5, 0);
        mBgColor = typedArray.getColor(0, 0);
        mLeftDrawable = typedArray.getDrawable(4);
        typedArray.recycle();

        setLayout(context);
    }

    private void setLayout(Context context) {
        mContainer = findViewById(R.id.container);
        mLeftTv = findViewById(R.id.top_left_tv);
        mTopicTv = findViewById(R.id.top_bar_topic_tv);
        mBottomLine = findViewById(R.id.bottom_line);

        mLeftTv.setText(mLeftContent);
        mTopicTv.setText(mTopicContent);
        if (mBackVisible) {
            Drawable drawable = getResources().getDrawable(R.drawable.btn_back);
            // A custom left drawable replaces the default back icon, but only when the back icon
            // is enabled.
            if (mLeftDrawable != null) drawable = mLeftDrawable;
            // Compound drawables need explicit bounds to be drawn, so the minimum size is used.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            mLeftTv.setCompoundDrawablePadding((int) context.getResources().getDimension(R.dimen.drawable_padding_top_left));
            mLeftTv.setCompoundDrawables(drawable, null, null, null);
        } else {
            mLeftTv.setCompoundDrawables(null, null, null, null);
        }

        // A colour of 0 means no attribute was given, so the layout's own text colours stay.
        // Transparent black, which is also 0, cannot be chosen this way.
        if (mTextColor != 0) {
            mLeftTv.setTextColor(mTextColor);
            mTopicTv.setTextColor(mTextColor);
        }

        // Without a background attribute, the container is painted white.
        if (mBgColor != 0) {
            mContainer.setBackgroundColor(mBgColor);
        } else {
            mContainer.setBackgroundColor(context.getResources().getColor(R.color.colorWhite));
        }

        mBottomLine.setVisibility(mBottomLineVisible ? VISIBLE : GONE);
    }

    public void setTopicText(String content) {
        mTopicTv.setText(content);
    }

    public void setLeftText(String content) {
        mLeftTv.setText(content);
    }

}
