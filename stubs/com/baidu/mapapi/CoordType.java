// Stand-in for the Baidu map SDK's coordinate system type (com.baidu.mapapi).
package com.baidu.mapapi;

public enum CoordType {
    /**
     * Only GCJ02 exists here; the Baidu SDK's enum also has BD09LL.
     */
    GCJ02
}
