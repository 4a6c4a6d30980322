// Stand-in for the HighLight library (not served by any registry here): draws the lit area.
package zhy.com.highlight.shape;

import android.graphics.Bitmap;
import android.graphics.RectF;

import zhy.com.highlight.HighLight;

/**
 * Whatever drawShape paints on the bitmap it gets is cut out of the dimmed overlay.
 */
public abstract class BaseLightShape {

    private final float mOffsetX;
    private final float mOffsetY;

    public BaseLightShape() {
        this(0, 0);
    }

    /** The offsets are passed to resetRectF4Shape, e.g. to grow or shrink the lit rect. */
    public BaseLightShape(float offsetX, float offsetY) {
        mOffsetX = offsetX;
        mOffsetY = offsetY;
    }

    /** Lets resetRectF4Shape adjust viewPosInfo.rectF, then draws the shape. */
    public void shape(Bitmap bitmap, HighLight.ViewPosInfo viewPosInfo) {
        resetRectF4Shape(viewPosInfo.rectF, mOffsetX, mOffsetY);
        drawShape(bitmap, viewPosInfo);
    }

    protected abstract void resetRectF4Shape(RectF rectF, float offsetX, float offsetY);

    protected abstract void drawShape(Bitmap bitmap, HighLight.ViewPosInfo viewPosInfo);
}
