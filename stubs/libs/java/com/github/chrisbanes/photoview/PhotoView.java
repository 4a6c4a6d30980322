// Stand-in for the PhotoView library (not served by any registry here): an ImageView that reports
// single taps on its picture. Zooming is not rebuilt.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * A confirmed single tap on the drawable is passed to the OnPhotoTapListener; taps beside the
 * drawable are ignored. Without a drawable the whole view counts as the picture.
 */
public class PhotoView extends ImageView {

    private OnPhotoTapListener mOnPhotoTapListener;
    private final GestureDetector mGestureDetector;

    public PhotoView(Context context) {
        super(context);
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

    private boolean reportTap(float x, float y) {
        RectF rect = getDisplayRect();
        if (rect == null) {
            rect = new RectF(0, 0, getWidth(), getHeight());
        } else if (!rect.contains(x, y)) {
            return false;
        }
        mOnPhotoTapListener.onPhotoTap(this, (x - rect.left) / rect.width(), (y - rect.top) / rect.height());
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
