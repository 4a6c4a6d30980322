// Stand-in for the HighLight library (not served by any registry here): places a tip layout.
package zhy.com.highlight.position;

import android.graphics.RectF;

import zhy.com.highlight.HighLight;

public abstract class OnBaseCallback {

    /** Extra gap a subclass may add between the target and its tip; 0 by default. */
    protected float offset;

    /**
     * Fills marginInfo with the tip's margins in the overlay: the tip is placed leftMargin from
     * the left edge and bottomMargin from the bottom edge.
     *
     * @param rightMargin  distance from the target's right edge to the overlay's right edge
     * @param bottomMargin distance from the target's bottom edge to the overlay's bottom edge
     * @param rectF        the target's rect in the overlay's coordinates
     */
    public abstract void getPosition(float rightMargin, float bottomMargin, RectF rectF, HighLight.MarginInfo marginInfo);
}
