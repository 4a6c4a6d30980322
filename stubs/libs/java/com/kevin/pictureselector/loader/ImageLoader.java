// Stand-in for the image picker library (not served by any registry here): how the picker shows
// thumbnails; the app supplies the implementation.
package com.kevin.pictureselector.loader;

import android.app.Activity;
import android.widget.ImageView;

public interface ImageLoader {

    /** Shows the local image at path in imageView, sized about width by height pixels. */
    void displayImage(Activity activity, String path, ImageView imageView, int width, int height);

    /** Called when the picker screen is closed. */
    void clearMemoryCache();
}
