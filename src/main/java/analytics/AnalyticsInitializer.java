/*
 * Keeps the Application so that each call to start can get its FirebaseAnalytics instance and
 * switch collection on; calling start again only repeats that setting.
 */
package analytics;

import android.app.Application;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Turns on Firebase Analytics collection for the application.
 */
public final class AnalyticsInitializer {
    private final Application application;

    public AnalyticsInitializer(Application application) {
        this.application = application;
    }

    public void start() {
        FirebaseAnalytics.getInstance(application).setAnalyticsCollectionEnabled(true);
    }
}
