// Stand-in for the image picker library (not served by any registry here): the picker's settings,
// read by ImageGridActivity.
package com.kevin.pictureselector;

import com.kevin.pictureselector.loader.ImageLoader;
import com.kevin.pictureselector.view.CropImageView;

/**
 * Settings shared by every ImageGridActivity. The crop settings are kept as given; this stand-in
 * does not crop, and originalOnly has no effect (originals are returned unless compressedOnly).
 */
public class ImagePicker {

    /** Result extra: an ArrayList of ImageItem. */
    public static final String EXTRA_RESULT_ITEMS = "extra_result_items";
    /** Result code of a finished pick. */
    public static final int RESULT_CODE_ITEMS = 1004;

    private static ImagePicker sInstance;

    private ImageLoader mImageLoader;
    private int mSelectLimit = 9;
    private boolean mShowCamera = true;
    private boolean mOriginalOnly;
    private boolean mCompressedOnly;
    private boolean mCrop;
    private boolean mSaveRectangle;
    private CropImageView.Style mStyle = CropImageView.Style.RECTANGLE;
    private int mFocusWidth;
    private int mFocusHeight;
    private int mOutPutX;
    private int mOutPutY;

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
        mOriginalOnly = originalOnly;
    }

    /** Whether each picked image gets a compressed copy in ImageItem.compressedPath. */
    public boolean isCompressedOnly() {
        return mCompressedOnly;
    }

    public void setCompressedOnly(boolean compressedOnly) {
        mCompressedOnly = compressedOnly;
    }

    public void setCrop(boolean crop) {
        mCrop = crop;
    }

    public void setSaveRectangle(boolean saveRectangle) {
        mSaveRectangle = saveRectangle;
    }

    public void setStyle(CropImageView.Style style) {
        mStyle = style;
    }

    public void setFocusWidth(int focusWidth) {
        mFocusWidth = focusWidth;
    }

    public void setFocusHeight(int focusHeight) {
        mFocusHeight = focusHeight;
    }

    public void setOutPutX(int outPutX) {
        mOutPutX = outPutX;
    }

    public void setOutPutY(int outPutY) {
        mOutPutY = outPutY;
    }
}
