// Stand-in for the Baidu map SDK (not served by any registry here): no map renderer is rebuilt.
// This View marks the given point: a dot at its centre with the marker's title above it.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;

public class MapView extends View {

    private final BaiduMap mBaiduMap;
    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private MarkerOptions mMarker;

    public MapView(Context context) {
        super(context);
        mBaiduMap = new BaiduMap(this);
        setBackgroundColor(0xFFF2EFE9);
        mDotPaint.setColor(0xFFE53935);
        mTitlePaint.setColor(0xFF333333);
        mTitlePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
        mTitlePaint.setTextAlign(Paint.Align.CENTER);
    }

    public BaiduMap getMap() {
        return mBaiduMap;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    /** The marker shown; a later one replaces it. */
    void setMarker(MarkerOptions marker) {
        mMarker = marker;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mMarker == null) {
            return;
        }
        float x = getWidth() / 2f;
        float y = getHeight() / 2f;
        float radius = dp2px(7);
        canvas.drawCircle(x, y, radius, mDotPaint);
        if (mMarker.getTitle() != null) {
            canvas.drawText(mMarker.getTitle(), x, y - radius - dp2px(6), mTitlePaint);
        }
    }

    private float dp2px(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
