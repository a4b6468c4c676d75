/*
 * Static helpers that read and write booleans, strings and ints by key. Each call looks the
 * preferences up again from the given context. Writes use apply, so they return before the value
 * reaches disk, while reads in the same process already see it.
 */
package ke.core.manager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 的管理类
 * All values live in one preference file, the app's default one ("<package>_preferences").
 */
public class PreferencesManager {

    private static SharedPreferences getPreferences(Context context) {
        // MODE_PRIVATE limits the file to this app's user id.
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return getPreferences(context).getBoolean(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        // A null value removes the key rather than storing null.
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return getPreferences(context).getString(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static int getInt(Context context, String key, int defValue) {
        return getPreferences(context).getInt(key, defValue);
    }
}
