/*
 * Displays a local image file in an ImageView through Glide, scaled to the requested size with a
 * placeholder while it loads, and clears Glide's memory cache on request; one shared instance is
 * handed out by getInstance.
 */
package com.melvovel.ih5tobapp.module.jsutil;

import android.app.Activity;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.kevin.pictureselector.loader.ImageLoader;
import com.melvovel.ih5tobapp.R;
import com.melvovel.ih5tobapp.util.git.Utils;

import java.io.File;

/**
 * The image picker's loader: shows local image files through Glide.
 */
public class GlideImageLoader implements ImageLoader {

    private static GlideImageLoader sInstance;

    private GlideImageLoader() {
    }

    /**
     * Lazily creates the single instance, checking twice so only the first caller inside the lock
     * builds it.
     */
    public static GlideImageLoader getInstance() {
        if (sInstance == null) {
            synchronized (GlideImageLoader.class) {
                if (sInstance == null) {
                    sInstance = new GlideImageLoader();
                }
            }
        }
        return sInstance;
    }

    @Override
    public void displayImage(Activity activity, String path, ImageView imageView, int width, int height) {
        // The path is opened as a File, and override limits the decode to width by height pixels.
        Glide.with(activity)
                .load(new File(path))
                .apply(new RequestOptions()
                        .override(width, height)
                        .placeholder(R.drawable.photo_img_place_holder))
                .into(imageView);
    }

    @Override
    public void clearMemoryCache() {
        Glide.get(Utils.getContext()).clearMemory();
    }
}
