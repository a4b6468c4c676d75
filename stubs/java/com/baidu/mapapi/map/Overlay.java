/*
 * Stand-in for the Baidu Map SDK's Overlay (not the SDK): something drawn on the stand-in map;
 * remove() takes it off the map.
 */
package com.baidu.mapapi.map;

public abstract class Overlay {

    BaiduMap map;
    Overlay() {
    }

    public void remove() {
        if (map != null) {
            map.removeOverlay(this);
            map = null;
        }
    }

    void changed() {
        if (map != null) {
            map.redraw();
        }
    }
}
