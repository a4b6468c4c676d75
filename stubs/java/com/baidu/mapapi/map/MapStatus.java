/*
 * Stand-in for the Baidu Map SDK's MapStatus (not the SDK): a snapshot of the stand-in map's
 * centre, zoom, rotation, tilt and the latitude/longitude box it shows.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatus {

    public final LatLng target;
    public final float zoom;
    public final float rotate;
    public final float overlook;
    /** The visible area, computed from centre, zoom and the map view's size. */
    public final LatLngBounds bound;

    MapStatus(LatLng target, float zoom, float rotate, float overlook, LatLngBounds bound) {
        this.target = target;
        this.zoom = zoom;
        this.rotate = rotate;
        this.overlook = overlook;
        this.bound = bound;
    }

    @Override
    public String toString() {
        return "target: " + target + "; zoom: " + zoom + "; rotate: " + rotate + "; overlook: " + overlook
                + "; bound: " + bound;
    }
}
