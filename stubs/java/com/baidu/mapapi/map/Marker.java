/*
 * Stand-in for the Baidu Map SDK's Marker (not the SDK): an icon on the stand-in map at a
 * position, its bottom centre on the point; a tap on it goes to the map's marker click listener.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {

    private final LatLng position;
    private BitmapDescriptor icon;

    Marker(LatLng position, BitmapDescriptor icon) {
        this.position = position;
        this.icon = icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        if (icon == null) {
            throw new IllegalArgumentException("marker icon can not be null");
        }
        this.icon = icon;
        changed();
    }
}
