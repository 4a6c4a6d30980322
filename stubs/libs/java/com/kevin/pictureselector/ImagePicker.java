// Stand-in for the image picker library (not served by any registry here): the picker's settings,
// read by ImageGridActivity.
package com.kevin.pictureselector;

import com.kevin.pictureselector.loader.ImageLoader;
import com.kevin.pictureselector.view.CropImageView;

/**
 * Settings shared by every ImageGridActivity. This stand-in does not crop, so the crop settings
 * are not kept, and originalOnly has no effect (originals are returned unless compressedOnly).
 */
public class ImagePicker {

    /** Result extra: an ArrayList of ImageItem. */
    public static final String EXTRA_RESULT_ITEMS = "extra_result_items";
    /** Result code of a finished pick. */
    public static final int RESULT_CODE_ITEMS = 1004;

    private static ImagePicker sInstance;

    private ImageLoader mImageLoader;
    private int mSelectLimit;
    private boolean mShowCamera;
    private boolean mCompressedOnly;

    private ImagePicker() {
    }

    public static ImagePicker getInstance() {
        if (sInstance == null) {
            synchronized (ImagePicker.class) {
                if (sInstance == null) {
                    sInstance = new ImagePicker();
                }
            }
        }
        return sInstance;
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        mImageLoader = imageLoader;
    }

    public int getSelectLimit() {
        return mSelectLimit;
    }

    public void setSelectLimit(int selectLimit) {
        mSelectLimit = selectLimit;
    }

    /** Whether the grid starts with a "拍照" cell. */
    public boolean isShowCamera() {
        return mShowCamera;
    }

    public void setShowCamera(boolean showCamera) {
        mShowCamera = showCamera;
    }

    public void setOriginalOnly(boolean originalOnly) {
    }

    /** Whether each picked image gets a compressed copy in ImageItem.compressedPath. */
    public boolean isCompressedOnly() {
        return mCompressedOnly;
    }

    public void setCompressedOnly(boolean compressedOnly) {
        mCompressedOnly = compressedOnly;
    }

    public void setCrop(boolean crop) {
    }

    public void setSaveRectangle(boolean saveRectangle) {
    }

    public void setStyle(CropImageView.Style style) {
    }

    public void setFocusWidth(int focusWidth) {
    }

    public void setFocusHeight(int focusHeight) {
    }

    public void setOutPutX(int outPutX) {
    }

    public void setOutPutY(int outPutY) {
    }
}
