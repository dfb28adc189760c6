/*
 * Static helpers that read and write the app's default SharedPreferences. getBoolean, getInt and
 * putInt only forward to getBooleanPref, getIntPref and putIntPref.
 */
package app.ui.support;

import android.content.Context;

import androidx.preference.PreferenceManager;

public final class PreferenceReader {

    public static boolean getBooleanPref(final Context context, final String key, final boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }

    /**
     * The default value comes before the key. A stored value of another type makes
     * SharedPreferences throw ClassCastException.
     */
    public static int getIntPref(final Context context, final int defaultValue, final String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defaultValue);
    }

    public static void putIntPref(final Context context, final int value, final String key) {
        // commit() writes synchronously on the calling thread, and its boolean result is dropped.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).commit();
    }

    public static boolean getBoolean(final Context context, final String key, final boolean defaultValue) {
        return getBooleanPref(context, key, defaultValue);
    }

    public static int getInt(final Context context, final int defaultValue, final String key) {
        return getIntPref(context, defaultValue, key);
    }

    public static void putInt(final Context context, final int value, final String key) {
        putIntPref(context, value, key);
    }

}
