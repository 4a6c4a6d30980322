// Stand-in for the HighLight library (not served by any registry here): draws the lit area.
package zhy.com.highlight.shape;

import android.graphics.Bitmap;
import android.graphics.RectF;

import zhy.com.highlight.HighLight;

/**
 * Whatever drawShape paints on the bitmap it gets is cut out of the dimmed overlay.
 */
public abstract class BaseLightShape {

    /** Lets resetRectF4Shape adjust viewPosInfo.rectF (with offsets 0), then draws the shape. */
    public void shape(Bitmap bitmap, HighLight.ViewPosInfo viewPosInfo) {
        resetRectF4Shape(viewPosInfo.rectF, 0, 0);
        drawShape(bitmap, viewPosInfo);
    }

    protected abstract void resetRectF4Shape(RectF rectF, float offsetX, float offsetY);

    protected abstract void drawShape(Bitmap bitmap, HighLight.ViewPosInfo viewPosInfo);
}
