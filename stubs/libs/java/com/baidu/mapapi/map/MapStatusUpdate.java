// Stand-in for the Baidu map SDK (not served by any registry here): a change of the map's centre
// and zoom. The MapView always shows its marker at its centre, so nothing is kept.
package com.baidu.mapapi.map;

public final class MapStatusUpdate {

    MapStatusUpdate() {
    }
}
