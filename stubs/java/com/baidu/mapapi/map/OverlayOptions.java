/*
 * Stand-in for the Baidu Map SDK's OverlayOptions (not the SDK): the description of an overlay
 * that BaiduMap.addOverlay puts on the stand-in map.
 */
package com.baidu.mapapi.map;

public abstract class OverlayOptions {

    OverlayOptions() {
    }

    abstract Overlay createOverlay();
}
