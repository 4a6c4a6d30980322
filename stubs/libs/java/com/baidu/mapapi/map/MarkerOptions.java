// Stand-in for the Baidu map SDK (not served by any registry here): a marker at a point.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MarkerOptions extends OverlayOptions {

    private LatLng mPosition;
    private String mTitle;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }

    LatLng getPosition() {
        return mPosition;
    }

    String getTitle() {
        return mTitle;
    }
}
