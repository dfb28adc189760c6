/*
 * Static pass-throughs to StaticLayout.Builder and Notification.BigPictureStyle calls, so callers
 * reach these APIs through one class. Each method makes exactly one platform call and adds no
 * checks of its own.
 */
package app.ocsp;

import android.app.Notification;
import android.graphics.drawable.Icon;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristic;
import android.text.TextPaint;

/**
 * Static wrappers around layout and notification API calls.
 */
public final class LayoutCompat {
    /**
     * The laid-out span always starts at index 0 and ends at lengthAfterEllipsize, so only that
     * prefix of text is used.
     */
    public static StaticLayout.Builder obtainLayoutBuilder(CharSequence text, int lengthAfterEllipsize, TextPaint paint, int layoutWidth) {
        return StaticLayout.Builder.obtain(text, 0, lengthAfterEllipsize, paint, layoutWidth);
    }

    /**
     * Uses the Icon overload of bigLargeIcon.
     */
    public static void setBigLargeIcon(Notification.BigPictureStyle bigPictureStyle, Icon icon) {
        bigPictureStyle.bigLargeIcon(icon);
    }

    public static void setBuilderMaxLines(StaticLayout.Builder builder, int maxLines) {
        builder.setMaxLines(maxLines);
    }

    public static void setBuilderTextDirection(StaticLayout.Builder builder, TextDirectionHeuristic textDirectionHeuristic){
        builder.setTextDirection(textDirectionHeuristic);
    }
}
