// Stand-in for the HighLight library (not served by any registry here): a guide overlay that dims
// the screen, lights up target views and shows a tip layout next to each.
package zhy.com.highlight;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import zhy.com.highlight.interfaces.HighLightInterface;
import zhy.com.highlight.position.OnBaseCallback;
import zhy.com.highlight.shape.BaseLightShape;

/**
 * show() adds a full-size overlay to the activity's decor view. When the overlay is laid out, each
 * target's rect is measured, its OnBaseCallback places the tip, and its BaseLightShape is cut out
 * of the dimmed background. A click on the overlay calls the click callback and removes the
 * overlay; touches do not reach the views below.
 */
public class HighLight {

    private static final int DIM_COLOR = 0xCC000000;

    /** Margins of a tip layout inside the overlay, in pixels. */
    public static class MarginInfo {
        public float leftMargin;
        public float bottomMargin;
    }

    /** One highlighted target. */
    public static class ViewPosInfo {
        /** The target's rect in the overlay's coordinates. */
        public RectF rectF = new RectF();
        public MarginInfo marginInfo = new MarginInfo();
        int viewId;
        int layoutId;
        OnBaseCallback onPosCallback;
        BaseLightShape lightShape;
        View tipView;
    }

    private final Activity mActivity;
    private final List<ViewPosInfo> mViewPosInfos = new ArrayList<>();
    private HighLightInterface.OnClickCallback mClickCallback;
    private HightLightView mHightLightView;

    public HighLight(Activity activity) {
        mActivity = activity;
    }

    /** The app always passes true: a click on the overlay removes it. */
    public HighLight autoRemove(boolean autoRemove) {
        return this;
    }

    /** The app always passes true: the overlay takes every touch. */
    public HighLight intercept(boolean intercept) {
        return this;
    }

    public HighLight setClickCallback(HighLightInterface.OnClickCallback clickCallback) {
        mClickCallback = clickCallback;
        return this;
    }

    /**
     * @param viewId   id of the target view in the activity
     * @param layoutId tip layout, placed by onPosCallback
     */
    public HighLight addHighLight(int viewId, int layoutId, OnBaseCallback onPosCallback, BaseLightShape lightShape) {
        ViewPosInfo info = new ViewPosInfo();
        info.viewId = viewId;
        info.layoutId = layoutId;
        info.onPosCallback = onPosCallback;
        info.lightShape = lightShape;
        mViewPosInfos.add(info);
        return this;
    }

    public HighLight show() {
        mHightLightView = new HightLightView(mActivity);
        ViewGroup decor = (ViewGroup) mActivity.getWindow().getDecorView();
        decor.addView(mHightLightView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return this;
    }

    /** Removes the overlay; safe to call more than once. */
    public void remove() {
        if (mHightLightView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mHightLightView.getParent()).removeView(mHightLightView);
        }
    }

    /** The overlay made by show(), or null before it. */
    public View getHightLightView() {
        return mHightLightView;
    }

    private void onOverlayClick() {
        mClickCallback.onClick();
        remove();
    }

    private class HightLightView extends FrameLayout {

        private Bitmap mBitmap;

        HightLightView(Context context) {
            super(context);
            LayoutInflater inflater = LayoutInflater.from(context);
            for (ViewPosInfo info : mViewPosInfos) {
                info.tipView = inflater.inflate(info.layoutId, this, false);
                addView(info.tipView);
            }
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOverlayClick();
                }
            });
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            for (ViewPosInfo info : mViewPosInfos) {
                measureTarget(info);
                View tip = info.tipView;
                MarginInfo margin = info.marginInfo;
                int tipLeft = (int) margin.leftMargin;
                int tipTop = (int) (getHeight() - margin.bottomMargin - tip.getMeasuredHeight());
                tip.layout(tipLeft, tipTop, tipLeft + tip.getMeasuredWidth(), tipTop + tip.getMeasuredHeight());
            }
            if (changed || mBitmap == null) {
                buildBackground();
            }
        }

        /** A target not yet laid out gives an empty rect at its known position. */
        private void measureTarget(ViewPosInfo info) {
            View target = mActivity.findViewById(info.viewId);
            RectF rect = new RectF();
            int[] targetLocation = new int[2];
            int[] overlayLocation = new int[2];
            target.getLocationInWindow(targetLocation);
            getLocationInWindow(overlayLocation);
            rect.left = targetLocation[0] - overlayLocation[0];
            rect.top = targetLocation[1] - overlayLocation[1];
            rect.right = rect.left + target.getWidth();
            rect.bottom = rect.top + target.getHeight();
            info.rectF = rect;
            info.marginInfo = new MarginInfo();
            info.onPosCallback.getPosition(getWidth() - rect.right, getHeight() - rect.bottom, new RectF(rect), info.marginInfo);
        }

        private void buildBackground() {
            if (getWidth() <= 0 || getHeight() <= 0) {
                return;
            }
            mBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            mBitmap.eraseColor(DIM_COLOR);
            Bitmap mask = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            for (ViewPosInfo info : mViewPosInfos) {
                info.lightShape.shape(mask, info);
            }
            Paint cutPaint = new Paint();
            cutPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            new Canvas(mBitmap).drawBitmap(mask, 0, 0, cutPaint);
            mask.recycle();
            invalidate();
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            if (mBitmap != null) {
                canvas.drawBitmap(mBitmap, 0, 0, null);
            }
            super.dispatchDraw(canvas);
        }
    }
}
