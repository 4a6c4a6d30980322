// Stand-in for the PhotoView library (not served by any registry here): an ImageView that reports
// single taps on its picture. Zooming is not rebuilt.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * A confirmed single tap on the drawable is passed to the OnPhotoTapListener; taps beside the
 * drawable are ignored. Without a drawable the whole view counts as the picture. performClick
 * (keyboard, accessibility, tests) counts as a tap at the centre of the view.
 */
public class PhotoView extends ImageView {

    private OnPhotoTapListener mOnPhotoTapListener;
    private final GestureDetector mGestureDetector;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return reportTap(e.getX(), e.getY());
            }
        });
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        mOnPhotoTapListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        return reportTap(getWidth() / 2f, getHeight() / 2f) || handled;
    }

    private boolean reportTap(float x, float y) {
        if (mOnPhotoTapListener == null) {
            return false;
        }
        RectF rect = getDisplayRect();
        if (rect == null) {
            rect = new RectF(0, 0, getWidth(), getHeight());
        } else if (!rect.contains(x, y)) {
            return false;
        }
        float fractionX = rect.width() > 0 ? (x - rect.left) / rect.width() : 0.5f;
        float fractionY = rect.height() > 0 ? (y - rect.top) / rect.height() : 0.5f;
        mOnPhotoTapListener.onPhotoTap(this, fractionX, fractionY);
        return true;
    }

    /** Where the drawable is shown, in this view's coordinates; null when there is no picture. */
    private RectF getDisplayRect() {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getBounds().isEmpty()) {
            return null;
        }
        RectF rect = new RectF(drawable.getBounds());
        getImageMatrix().mapRect(rect);
        rect.offset(getPaddingLeft(), getPaddingTop());
        return rect;
    }
}
