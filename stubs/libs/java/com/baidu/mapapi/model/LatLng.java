// Stand-in for the Baidu map SDK (not served by any registry here): a geographic point. The map
// view does not project points, so the coordinates are not kept.
package com.baidu.mapapi.model;

public class LatLng {

    public LatLng(double latitude, double longitude) {
    }
}
