/*
 * Stand-in for JPush's BasicPushNotificationBuilder (not the SDK): the notification style the
 * app registers with the stand-in push service, kept as set so it can be read back.
 */
package cn.jpush.android.api;

import android.content.Context;

public class BasicPushNotificationBuilder {

    public int statusBarDrawable;
    public int notificationFlags;
    public int notificationDefaults;
    public String developerArg0;

    public BasicPushNotificationBuilder(Context context) {
    }
}
