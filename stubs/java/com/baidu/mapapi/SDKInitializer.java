/*
 * Stand-in for the Baidu Map SDK's SDKInitializer (not the SDK): records the user's privacy
 * consent; as in the SDK, starting the map SDK before consent fails. The stand-in map needs no
 * other start-up.
 */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    private static volatile boolean privacyAgreed;

    private SDKInitializer() {
    }

    public static void setAgreePrivacy(Context context, boolean agreed) {
        privacyAgreed = agreed;
    }

    public static void initialize(Context context) {
        if (!privacyAgreed) {
            throw new IllegalStateException("map SDK started before the user agreed to the privacy policy");
        }
    }
}
