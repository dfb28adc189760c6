package app.ui.support;

import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ixvano.android.danimestb.MyApplication;

/**
 * Google Analytics wrapper: screen views and events go to the application's tracker.
 */
public final class Analytics {
    private static Analytics instance;

    private final Context context;

    private Analytics(Context context) {
        this.context = context;
    }

    public static synchronized void initialize(Context context) {
        instance = new Analytics(context.getApplicationContext());
    }

    public static synchronized Analytics getInstance() {
        return instance;
    }

    /** The same wrapper; its send takes the event's fields. */
    public static Analytics getTracker() {
        return getInstance();
    }

    private Tracker tracker() {
        return ((MyApplication) context).getTracker();
    }

    /** A screen view of path; the label, when given, goes as custom dimension 1. */
    public void sendScreen(String path, String label) {
        Tracker tracker = tracker();
        tracker.setScreenName(path);
        tracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(1, label).build());
    }

    public void sendPageView(String path, String title) {
        sendScreen(path, title);
    }

    public void trackPage(String path, String title) {
        sendScreen(path, title);
    }

    public void trackScreen(String path, String label) {
        sendScreen(path, label);
    }

    /** An event of category and action on the screen path; label and keyword as custom dimensions 1 and 3. */
    public void sendEvent(String category, String action, String path, String label, String keyword) {
        Tracker tracker = tracker();
        tracker.setScreenName(path);
        tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label)
                .setCustomDimension(1, label).setCustomDimension(3, keyword).build());
    }

    public void trackEvent(String category, String action, String path, String label, String keyword) {
        sendEvent(category, action, path, label, keyword);
    }

    public void send(String category, String action, String path, String label, String keyword) {
        sendEvent(category, action, path, label, keyword);
    }
}
