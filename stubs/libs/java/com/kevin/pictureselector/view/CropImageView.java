// Stand-in for the image picker library (not served by any registry here): only the crop frame
// shapes ImagePicker.setStyle takes. This picker returns images uncropped.
package com.kevin.pictureselector.view;

public final class CropImageView {

    public enum Style {
        RECTANGLE
    }

    private CropImageView() {
    }
}
