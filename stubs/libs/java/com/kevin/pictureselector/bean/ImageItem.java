// Stand-in for the image picker library (not served by any registry here): one picked image.
package com.kevin.pictureselector.bean;

import java.io.Serializable;

public class ImageItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Absolute path of the image file. */
    public String path;
    /** Absolute path of its compressed JPEG copy, or null when none was made. */
    public String compressedPath;
}
