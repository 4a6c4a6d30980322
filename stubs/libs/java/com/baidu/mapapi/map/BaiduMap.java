// Stand-in for the Baidu map SDK (not served by any registry here): the map, shown by its
// MapView.
package com.baidu.mapapi.map;

public class BaiduMap {

    private final MapView mMapView;

    BaiduMap(MapView mapView) {
        mMapView = mapView;
    }

    /** No effect: the MapView always shows its marker at its centre. */
    public void setMapStatus(MapStatusUpdate update) {
    }

    /** The app adds only MarkerOptions; the MapView shows the last one. */
    public void addOverlay(OverlayOptions options) {
        mMapView.setMarker((MarkerOptions) options);
    }
}
