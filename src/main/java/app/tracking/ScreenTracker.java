package app.tracking;

import androidx.fragment.app.Fragment;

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

    public static String concat(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }
}
