/*
 * Keeps one lazily created RequestOptions that shows the same placeholder drawable while an image
 * loads and when loading fails.
 */
package com.melvovel.ih5tobapp.api;

import com.bumptech.glide.request.RequestOptions;
import com.melvovel.ih5tobapp.R;

/**
 * The Glide options shared by the app's image views.
 */
public class ImageLoader {

    private static ImageLoader sInstance;

    /**
     * Built once in the constructor and handed to every caller of getOptions().
     */
    private final RequestOptions mOptions;

    private ImageLoader() {
        mOptions = new RequestOptions()
                .placeholder(R.drawable.photo_img_place_holder)
                .error(R.drawable.photo_img_place_holder);
    }

    /**
     * Double-checked lazy creation, so racing threads end up sharing one instance.
     */
    public static ImageLoader getInstance() {
        if (sInstance == null) {
            synchronized (ImageLoader.class) {
                if (sInstance == null) {
                    sInstance = new ImageLoader();
                }
            }
        }
        return sInstance;
    }

    public RequestOptions getOptions() {
        return mOptions;
    }
}
