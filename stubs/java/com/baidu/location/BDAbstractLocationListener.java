/*
 * Stand-in for the Baidu Location SDK's BDAbstractLocationListener (not the SDK): receives the
 * fixes of the stand-in LocationClient on the main thread.
 */
package com.baidu.location;

public abstract class BDAbstractLocationListener {

    public abstract void onReceiveLocation(BDLocation location);
}
