// Stand-in for the Baidu map SDK (not served by any registry here): the map's state, shown by
// its MapView.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

    private final MapView mMapView;
    private final List<MarkerOptions> mMarkers = new ArrayList<>();
    private LatLng mCenter;
    private float mZoom = 12;

    BaiduMap(MapView mapView) {
        mMapView = mapView;
    }

    public void setMapStatus(MapStatusUpdate update) {
        if (update.mTarget != null) {
            mCenter = update.mTarget;
        }
        mZoom = update.mZoom;
        mMapView.invalidate();
    }

    /** Only MarkerOptions are drawn. */
    public void addOverlay(OverlayOptions options) {
        if (options instanceof MarkerOptions && ((MarkerOptions) options).getPosition() != null) {
            mMarkers.add((MarkerOptions) options);
            mMapView.invalidate();
        }
    }

    void clear() {
        mMarkers.clear();
        mMapView.invalidate();
    }

    /** The map centre: the last status target, else the first marker, else null. */
    LatLng getCenter() {
        if (mCenter == null && !mMarkers.isEmpty()) {
            return mMarkers.get(0).getPosition();
        }
        return mCenter;
    }

    float getZoom() {
        return mZoom;
    }

    List<MarkerOptions> getMarkers() {
        return mMarkers;
    }
}
