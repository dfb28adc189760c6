// Stand-in for Firebase Crashlytics (firebase-crashlytics is not served): writes breadcrumbs,
// custom keys and non-fatal reports to the log.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private final Map<String, Object> keys = new HashMap<>();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void log(String message) {
        Log.d("Crashlytics", message);
    }

    public void setCustomKey(String key, String value) {
        keys.put(key, value);
    }

    public void setCustomKey(String key, int value) {
        keys.put(key, value);
    }

    public void recordException(Throwable throwable) {
        Log.w("Crashlytics", "non-fatal " + keys, throwable);
    }
}
