// Stand-in for the Baidu map SDK (not served by any registry here): no map renderer is rebuilt.
// This View draws a light background with a grid and each marker as a dot with its title, placed
// around the map centre by a flat projection of the zoom level.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

public class MapView extends View {

    private static final float TILE_SIZE_DP = 256;
    private static final float GRID_STEP_DP = 40;

    private final BaiduMap mBaiduMap;
    private final Paint mGridPaint = new Paint();
    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDotStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        super(context);
        mBaiduMap = new BaiduMap(this);
        setBackgroundColor(0xFFF2EFE9);
        mGridPaint.setColor(0xFFDCD7CC);
        mGridPaint.setStrokeWidth(dp2px(1));
        mDotPaint.setColor(0xFFE53935);
        mDotStrokePaint.setColor(Color.WHITE);
        mDotStrokePaint.setStyle(Paint.Style.STROKE);
        mDotStrokePaint.setStrokeWidth(dp2px(2));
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

    /** Clears the overlays. */
    public void onDestroy() {
        mBaiduMap.clear();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float step = dp2px(GRID_STEP_DP);
        for (float x = 0; x < getWidth(); x += step) {
            canvas.drawLine(x, 0, x, getHeight(), mGridPaint);
        }
        for (float y = 0; y < getHeight(); y += step) {
            canvas.drawLine(0, y, getWidth(), y, mGridPaint);
        }

        LatLng center = mBaiduMap.getCenter();
        if (center == null) {
            return;
        }
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        if (mBaiduMap.getMarkers().isEmpty()) {
            drawMarker(canvas, centerX, centerY, null);
            return;
        }
        double pixelsPerDegree = dp2px(TILE_SIZE_DP) * Math.pow(2, mBaiduMap.getZoom()) / 360;
        for (MarkerOptions marker : mBaiduMap.getMarkers()) {
            LatLng position = marker.getPosition();
            float x = (float) (centerX + (position.longitude - center.longitude) * pixelsPerDegree);
            float y = (float) (centerY - (position.latitude - center.latitude) * pixelsPerDegree);
            drawMarker(canvas, x, y, marker.getTitle());
        }
    }

    private void drawMarker(Canvas canvas, float x, float y, String title) {
        float radius = dp2px(7);
        canvas.drawCircle(x, y, radius, mDotPaint);
        canvas.drawCircle(x, y, radius, mDotStrokePaint);
        if (title != null && !title.isEmpty()) {
            canvas.drawText(title, x, y - radius - dp2px(6), mTitlePaint);
        }
    }

    private float dp2px(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
