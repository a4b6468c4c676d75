/*
 * Part of the stand-in for the Baidu Map SDK (not the SDK): the spherical Mercator maths the
 * stand-in map uses to turn latitude/longitude into map pixels and back.
 * x and y are world fractions: x 0..1 from 180°W eastward, y 0..1 from the north edge southward.
 */
package com.baidu.mapapi.map;

final class Mercator {

    static final float MIN_ZOOM = 4f;
    static final float MAX_ZOOM = 21f;
    static final double EARTH_RADIUS = 6378137.0;
    private static final double MAX_LAT = 85.05112878;

    private Mercator() {
    }

    static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    static double y(double latitude) {
        double lat = Math.max(-MAX_LAT, Math.min(MAX_LAT, latitude));
        double sin = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360.0 - 180.0;
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    /** Width of the whole world in pixels at this zoom: 256 dp tiles, doubling per zoom level. */
    static double worldPixels(float zoom, float density) {
        return 256.0 * density * Math.pow(2, zoom);
    }

    static float clampZoom(double zoom) {
        return (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    static double clamp01(double v) {
        return Math.max(0, Math.min(1, v));
    }
}
