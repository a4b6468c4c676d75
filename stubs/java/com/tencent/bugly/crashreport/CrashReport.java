/*
 * Stand-in for the Bugly crash-report SDK's CrashReport (not the SDK): the app only hands it
 * caught exceptions, which are written to the log instead of an online crash service.
 */
package com.tencent.bugly.crashreport;

import android.util.Log;

public class CrashReport {

    private static final String TAG = "CrashReport";

    public static void postCatchedException(Throwable thr) {
        Log.e(TAG, "caught exception", thr);
    }
}
