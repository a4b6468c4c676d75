/*
 * Stand-in for the Baidu Map SDK's MyLocationConfiguration (not the SDK): how the stand-in map
 * draws the "my location" dot (with or without a direction arrow, or with a custom icon).
 */
package com.baidu.mapapi.map;

public class MyLocationConfiguration {

    public enum LocationMode {
        /** The dot is drawn; the map is not moved with it. */
        NORMAL
    }

    public final LocationMode locationMode;
    public final boolean enableDirection;
    /** Icon drawn instead of the dot, or null for the dot. */
    public final BitmapDescriptor customMarker;

    public MyLocationConfiguration(LocationMode mode, boolean enableDirection, BitmapDescriptor customMarker) {
        this.locationMode = mode == null ? LocationMode.NORMAL : mode;
        this.enableDirection = enableDirection;
        this.customMarker = customMarker;
    }
}
