// Stand-in for the Baidu location SDK (not served by any registry here): receives fixes.
package com.baidu.location;

public interface BDLocationListener {

    void onReceiveLocation(BDLocation location);

    /** Never called by this stand-in (no hotspot detection). */
    void onConnectHotSpotMessage(String connectWifiMac, int hotSpotState);
}
