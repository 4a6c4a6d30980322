// Stand-in for the PhotoView library (not served by any registry here): the tap callback.
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public interface OnPhotoTapListener {

    /**
     * @param view the tapped PhotoView
     * @param x    tap position across the shown drawable, 0 (left edge) to 1 (right edge)
     * @param y    tap position down the shown drawable, 0 (top edge) to 1 (bottom edge)
     */
    void onPhotoTap(ImageView view, float x, float y);
}
