// Stand-in for the Baidu map SDK (not served by any registry here): a marker at a point.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MarkerOptions extends OverlayOptions {

    private String mTitle;

    /** Not kept: the MapView shows its marker at its centre. */
    public MarkerOptions position(LatLng position) {
        return this;
    }

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }

    String getTitle() {
        return mTitle;
    }
}
