// Stand-in for the Baidu map SDK (not served by any registry here): global map settings.
package com.baidu.mapapi;

public final class SDKInitializer {

    private static CoordType sCoordType = CoordType.BD09LL;

    private SDKInitializer() {
    }

    public static void setCoordType(CoordType coordType) {
        sCoordType = coordType;
    }

    public static CoordType getCoordType() {
        return sCoordType;
    }
}
