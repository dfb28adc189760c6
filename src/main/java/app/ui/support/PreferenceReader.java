package app.ui.support;

import android.content.Context;

import androidx.preference.PreferenceManager;

public final class PreferenceReader {

    public static boolean getBooleanPref(final Context context, final String key, final boolean d) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, d);
    }

    /**
     * The argument order is context, default, key, unlike getBooleanPref above.
     */
    public static int getIntPref(final Context context, final int d, final String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, d);
    }

    public static void putIntPref(final Context context, final int v, final String key) {
        // commit() writes synchronously on the calling thread, and its result is ignored.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, v).commit();
    }

    public static boolean getBoolean(final Context context, final String key, final boolean d) {
        return getBooleanPref(context, key, d);
    }

    public static int getInt(final Context context, final int d, final String key) {
        return getIntPref(context, d, key);
    }

    public static void putInt(final Context context, final int v, final String key) {
        putIntPref(context, v, key);
    }

}
