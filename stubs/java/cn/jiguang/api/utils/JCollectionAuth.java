/*
 * Stand-in for JCore's JCollectionAuth (not the SDK): records whether the user allowed the push
 * service to run. The stand-in JPushInterface.init does nothing until it is allowed.
 */
package cn.jiguang.api.utils;

import android.content.Context;

public class JCollectionAuth {

    private static volatile boolean auth;

    private JCollectionAuth() {
    }

    public static void setAuth(Context context, boolean allowed) {
        auth = allowed;
    }

    /** Stand-in read-back (for the push stand-in and tests): the last value given to setAuth. */
    public static boolean getAuth() {
        return auth;
    }
}
