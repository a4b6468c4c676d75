package com.talvolio.push;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

public class NotificationUtils {

    /**
     * 应用的通知是否已开启
     */
    public static boolean isNotificationenabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
