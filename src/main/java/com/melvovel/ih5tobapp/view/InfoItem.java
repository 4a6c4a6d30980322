/*
 * Compound row view with a left label, a right value and top and bottom divider lines. It inflates
 * its layout into itself and then configures the children once from XML attributes. The
 * constructor inflates first so init and setLayout can find the child views. After that, only the
 * text setters and getters touch the row.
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

public class InfoItem extends FrameLayout {

    private String mLeftContent;
    private String mRightContent;
    private TextView mLeftTv;
    private TextView mRightTv;
    /**
     * These flags and paddings are read once in init; changing them later does not re-run
     * setLayout.
     */
    private boolean mRightVisible;
    private boolean mNextVisible;
    private boolean mTopLineVisible;
    private float mTopLineLeftPadding;
    private boolean mBottomLineVisible;
    private float mBottomLineLeftPadding;


    public InfoItem(@NonNull Context context) {
        this(context, null);
    }

    public InfoItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_info_item, this);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Attributes are read by position in the InfoItem styleable array, so these indices must
        // follow that array's order. The defaults show the right text and arrow, hide both lines
        // and use zero margins.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.InfoItem);
        // A missing text attribute gives null, which TextView shows as empty.
        mLeftContent = typedArray.getString(2);
        mRightContent = typedArray.getString(3);
        mRightVisible = typedArray.getBoolean(4, true);
        mNextVisible = typedArray.getBoolean(5, true);
        mTopLineVisible = typedArray.getBoolean(7, false);
        mBottomLineVisible = typedArray.getBoolean(1, false);
        mTopLineLeftPadding = typedArray.getDimension(6, 0);
        mBottomLineLeftPadding = typedArray.getDimension(0, 0);
        // recycle must come after the last read; the array cannot be used afterwards.
        typedArray.recycle();

        setLayout(context);
    }

    private void setLayout(Context context) {
        mLeftTv = findViewById(R.id.left_tv);
        mRightTv = findViewById(R.id.right_tv);
        View topLine = findViewById(R.id.line_top);
        View bottomLine = findViewById(R.id.line_bottom);

        mLeftTv.setText(mLeftContent);
        // When hidden, the right value is cleared rather than the view removed, so its arrow
        // drawable can still show.
        if (mRightVisible) mRightTv.setText(mRightContent);
        else mRightTv.setText("");

        if (mNextVisible) {
            Drawable drawable = getResources().getDrawable(R.drawable.btn_more);
            // setCompoundDrawables uses the bounds as given, so they are set to the drawable's
            // minimum size first; with empty bounds nothing would be drawn.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            mRightTv.setCompoundDrawablePadding((int) context.getResources().getDimension(R.dimen.drawable_padding_info_right));
            mRightTv.setCompoundDrawables(null, null, drawable, null);
        } else {
            mRightTv.setCompoundDrawables(null, null, null, null);
        }
        topLine.setVisibility(mTopLineVisible ? VISIBLE : GONE);
        // The margins are written into the existing layout params without requesting a new layout.
        // This works because it runs in the constructor, before the view's first layout pass.
        LayoutParams flp = (LayoutParams) topLine.getLayoutParams();
        // getDimension returns pixels as a float, which is truncated here; for example, 15.75
        // becomes a 15-pixel margin.
        flp.setMarginStart((int)mTopLineLeftPadding);
        bottomLine.setVisibility(mBottomLineVisible ? VISIBLE : GONE);
        flp = (LayoutParams) bottomLine.getLayoutParams();
        flp.setMarginStart((int)mBottomLineLeftPadding);
    }

    /**
     * This overrides the XML text even when the right text was hidden by the attribute.
     */
    public void setRightText(String str) {
        mRightTv.setText(str);
    }

    public void setLeftText(String str) {
        mLeftTv.setText(str);
    }

    public CharSequence getLeftText() {
        return mLeftTv.getText();
    }

    public CharSequence getRightText() {
        return mRightTv.getText();
    }

}
