/*
 * Stand-in for a bottom-navigation library's tab item (not the library): an icon for the
 * selected state, an optional icon for the other state, and a title. Written from the scan
 * screen's calls.
 */
package com.bottomnavigation;

public class BottomNavigationItem {

    final int activeIconResource;
    int inactiveIconResource;
    final String title;

    public BottomNavigationItem(int iconResource, String title) {
        this.activeIconResource = iconResource;
        this.inactiveIconResource = iconResource;
        this.title = title;
    }

    public BottomNavigationItem setInactiveIconResource(int inactiveIconResource) {
        this.inactiveIconResource = inactiveIconResource;
        return this;
    }
}
