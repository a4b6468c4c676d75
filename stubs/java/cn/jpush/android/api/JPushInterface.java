/*
 * Stand-in for JPush's JPushInterface (not the SDK): a push service on this device that gets no
 * pushes. It keeps what the app sets - started or not, stopped or not, registration id, alias,
 * notification styles, the notification limit, debug mode - so it can be read back (by a test).
 * The device's state (registration id, stopped, alias) lives in the app's preferences file
 * "jpush_standin", as the real service keeps it across restarts; the rest lasts for the process.
 * Alias results would go to a JPush message receiver; the app declares none, so none is sent.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import cn.jiguang.api.utils.JCollectionAuth;

public class JPushInterface {

    private static final String TAG = "JPushStandIn";
    private static final String PREFS = "jpush_standin";
    private static final String KEY_REGISTRATION_ID = "registration_id";
    private static final String KEY_STOPPED = "stopped";
    private static final String KEY_ALIAS = "alias";

    private static volatile boolean debugMode;
    private static volatile boolean inited;
    private static volatile int latestNotificationNumber = 5;
    private static final Map<Integer, BasicPushNotificationBuilder> BUILDERS = new ConcurrentHashMap<>();

    private JPushInterface() {
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /** Starts the service once the user has allowed it (JCollectionAuth); gives the device an id. */
    public static void init(Context context) {
        if (!JCollectionAuth.getAuth()) {
            Log.w(TAG, "init ignored: push not allowed by the user (JCollectionAuth)");
            return;
        }
        SharedPreferences prefs = prefs(context);
        if (prefs.getString(KEY_REGISTRATION_ID, null) == null) {
            String id = UUID.randomUUID().toString().replace("-", "").substring(0, 19);
            prefs.edit().putString(KEY_REGISTRATION_ID, id).apply();
        }
        inited = true;
        if (debugMode) {
            Log.d(TAG, "init, registration id " + getRegistrationID(context));
        }
    }

    /** The device's id with the push service, or "" before the first init. */
    public static String getRegistrationID(Context context) {
        return prefs(context).getString(KEY_REGISTRATION_ID, "");
    }

    public static boolean isPushStopped(Context context) {
        return prefs(context).getBoolean(KEY_STOPPED, false);
    }

    public static void stopPush(Context context) {
        prefs(context).edit().putBoolean(KEY_STOPPED, true).apply();
    }

    public static void resumePush(Context context) {
        prefs(context).edit().putBoolean(KEY_STOPPED, false).apply();
    }

    /** Binds the alias to this device, if the service has been started. */
    public static void setAlias(Context context, int sequence, String alias) {
        if (!inited) {
            Log.w(TAG, "setAlias " + sequence + " ignored: push service not started");
            return;
        }
        prefs(context).edit().putString(KEY_ALIAS, alias).apply();
        if (debugMode) {
            Log.d(TAG, "setAlias " + sequence + ": " + alias);
        }
    }

    /** Asks for the alias; the answer would go to the app's JPush message receiver, of which it has none. */
    public static void getAlias(Context context, int sequence) {
        if (debugMode) {
            Log.d(TAG, "getAlias " + sequence + ": " + currentAlias(context));
        }
    }

    public static void deleteAlias(Context context, int sequence) {
        prefs(context).edit().remove(KEY_ALIAS).apply();
        if (debugMode) {
            Log.d(TAG, "deleteAlias " + sequence);
        }
    }

    public static void setPushNotificationBuilder(Integer id, BasicPushNotificationBuilder builder) {
        if (id != null && builder != null) {
            BUILDERS.put(id, builder);
        }
    }

    public static void setLatestNotificationNumber(Context context, int number) {
        latestNotificationNumber = number;
    }

    // ---- Stand-in read-back, not in the SDK (for tests) ----

    /** Whether init has started the service in this process. */
    public static boolean isInited() {
        return inited;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    /** The alias bound to this device, or null. */
    public static String currentAlias(Context context) {
        return prefs(context).getString(KEY_ALIAS, null);
    }

    /** The notification style registered under the id, or null. */
    public static BasicPushNotificationBuilder notificationBuilder(int id) {
        return BUILDERS.get(id);
    }

    public static int latestNotificationNumber() {
        return latestNotificationNumber;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
