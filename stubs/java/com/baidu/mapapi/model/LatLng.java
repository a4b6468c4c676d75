/*
 * Stand-in for the Baidu Map SDK's LatLng (not the SDK): a geographic point in degrees,
 * written from the app's calls for the build and Robolectric runs.
 */
package com.baidu.mapapi.model;

public class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "latitude: " + latitude + ", longitude: " + longitude;
    }
}
