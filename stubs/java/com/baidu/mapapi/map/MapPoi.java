/*
 * Stand-in for the Baidu Map SDK's MapPoi (not the SDK): a labelled place of the base map.
 * The stand-in map draws no base-map places, so it never reports a place click; the type exists
 * for the app's OnMapClickListener.
 */
package com.baidu.mapapi.map;

public final class MapPoi {

    private MapPoi() {
    }
}
