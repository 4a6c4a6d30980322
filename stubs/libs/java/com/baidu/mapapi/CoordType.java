// Stand-in for the Baidu map SDK (not served by any registry here): coordinate systems.
package com.baidu.mapapi;

public enum CoordType {
    GCJ02
}
