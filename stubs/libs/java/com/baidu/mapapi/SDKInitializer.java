// Stand-in for the Baidu map SDK (not served by any registry here): global map settings. The map
// view does not project coordinates, so the coordinate type is accepted and not kept.
package com.baidu.mapapi;

public final class SDKInitializer {

    private SDKInitializer() {
    }

    public static void setCoordType(CoordType coordType) {
    }
}
