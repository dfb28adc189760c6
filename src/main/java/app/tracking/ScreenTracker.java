package app.tracking;


import com.ixvano.android.danimestb.MyApplication;

import app.text.Labeled;

/**
 * Logs a screen view under the screen's label, and the string joins that compiled code shares.
 */
public final class ScreenTracker {

    public static void track(Labeled screen) {
        MyApplication.getInstance().faManager.logScreenView(screen.getLabel());
    }

    public static void trackScreen(Labeled screen) {
        track(screen);
    }

    /** Appends the parts to the builder and returns its text. */
    public static String join(StringBuilder sb, String... parts) {
        for (String part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }

    public static String concat(String... parts) {
        return join(new StringBuilder(), parts);
    }
}
