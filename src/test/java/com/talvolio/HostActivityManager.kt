package com.talvolio

import android.content.res.Configuration
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.lang.reflect.Proxy

/**
 * The host's system service as a device has it: ActivityManagerNative.getDefault().getConfiguration() answers the
 * current configuration (Robolectric's own answers null), which MyUtils.getFontSize reads by reflection.
 * Registered for every test in robolectric.properties.
 */
@Implements(className = "android.app.ActivityManagerNative", isInAndroidSdk = false)
class HostActivityManager {
    companion object {
        @JvmStatic
        @Implementation
        fun getDefault(): Any {
            val type = Class.forName("android.app.IActivityManager")
            return Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, _ ->
                when {
                    method.name == "getConfiguration" -> Configuration(RuntimeEnvironment.getApplication().resources.configuration)
                    method.returnType == java.lang.Boolean.TYPE -> false
                    method.returnType == Integer.TYPE -> 0
                    method.returnType == java.lang.Long.TYPE -> 0L
                    else -> null
                }
            }
        }
    }
}
