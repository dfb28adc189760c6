/*
 * Shows an alert of up to three styled paragraphs on a dark overlay and hides itself after a
 * delay. showQoeAlert turns the title, subtitle, message and their optional view details into text
 * segments separated by small blank lines, and picks a gravity from the position string. It hands
 * them to showSegments, which renders them with spans sized from the view's current height and
 * posts the hide on a handler.
 */
package ini.dcm.mediaplayer.ibis;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.util.Util;

import ini.dcm.mediaplayer.plugin.NativePlugin;

import java.util.ArrayList;
import java.util.List;

public class OnScreenAlertView extends TextView {
    /**
     * Style for the "\n\n" gaps between paragraphs: 2 percent of the height. It sets no color, so
     * its fontColor stays 0.
     */
    private static final TextStyle separatorStyle =
            new TextStyle.Builder().setFontSize(2, 100).build();
    private List<Pair<String, TextStyle>> segments = new ArrayList<>();
    private Handler handler;


    public OnScreenAlertView(Context context) {
        super(context);
        // Runs on the current thread's looper, or on the main looper when the thread has none, and
        // the hide runnable is posted there.
        handler = Util.createHandlerForCurrentOrMainLooper();
        applyDefaultStyle();
    }
    /**
     * Rebuilds the whole text from the segments in order. A segment with a null style is appended
     * as plain text, so it keeps the view's default white color and text size.
     */
    private void updateText(int height) {
        CharSequence displayText = new SpannableString("");
        for (Pair<String, TextStyle> segment : segments) {
            String text = segment.first;
            TextStyle style = segment.second;
            if (style != null) {
                displayText = TextUtils.concat(displayText, buildSpannable(text, style, height));
            }
            else {
                displayText = TextUtils.concat(displayText, text);
            }
        }
        setText(displayText);
    }

    private void applyDefaultStyle() {
        // Alpha 216 of 255 gives a black background about 85 percent opaque.
        setBackgroundColor(Color.argb(216, 0, 0, 0));
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
    }

    public void hide() {
        setVisibility(View.GONE);
        handler.removeCallbacks(null);
    }
    private void clearSegments() {
        segments.clear();
    }

    /**
     * Replaces the previous segments and brings the view above its siblings. Font sizes come from
     * getHeight() at this moment and are not recomputed if the view is resized later. Removing all
     * pending callbacks first cancels an earlier alert's hide, so the new alert stays for the full
     * hideAfterMs.
     */
    private void showSegments(List<Pair<String, TextStyle>> newSegments, int gravity, int hideAfterMs) {
        clearSegments();
        segments.addAll(newSegments);
        bringToFront();
        setGravity(gravity);
        updateText(getHeight());
        setVisibility(View.VISIBLE);
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setVisibility(View.GONE);
            }
        }, hideAfterMs);
    }


    public void showQoeAlert(NativePlugin.QOEHighlyCriticalInfo hlInfo,
                             NativePlugin.QOEViewInfo viewInfo,
                             String playerId, int durationMs) {
        List<Pair<String, TextStyle>> segments = new ArrayList<>(5);

        // Shows the title, subtitle and message in one text box,
        // each of them with its own style.

        String title=(hlInfo!=null)?hlInfo.title:null;
        String subtitle=(hlInfo!=null)?hlInfo.subtitle:null;
        String message=(hlInfo!=null)?hlInfo.message:null;

        NativePlugin.QOEViewDetailInfo titleDetailInfo=(viewInfo!=null)?viewInfo.titleInfo:null;
        NativePlugin.QOEViewDetailInfo subtitleDetailInfo=(viewInfo!=null)?viewInfo.subtitleInfo:null;
        NativePlugin.QOEViewDetailInfo messageDetailInfo=(viewInfo!=null)?viewInfo.messageInfo:null;

        // Null or empty parts are skipped, and a separator goes only before a part that follows
        // another. With only a subtitle and a message, the list is subtitle, separator, message.
        if (!TextUtils.isEmpty(title)) {
            if (segments.size() > 0) {
                // Do not end last paragraph with new line
                // but insert new line at start of next paragraph
                segments.add(new Pair<>("\n\n", separatorStyle));
            }
            segments.add(new Pair<>(title, toTextStyle(titleDetailInfo)));
        }

        if (!TextUtils.isEmpty(subtitle)) {
            if (segments.size() > 0) {
                // Do not end last paragraph with new line
                // but insert new line at start of next paragraph
                segments.add(new Pair<>("\n\n", separatorStyle));
            }
            segments.add(new Pair<>(subtitle, toTextStyle(subtitleDetailInfo)));
        }

        if (!TextUtils.isEmpty(message)) {
            if (segments.size() > 0) {
                // Do not end last paragraph with new line
                // but insert new line at start of next paragraph
                segments.add(new Pair<>("\n\n", separatorStyle));
            }
            segments.add(new Pair<>(message, toTextStyle(messageDetailInfo)));
        }

        // get position from alert info
        String position = (viewInfo!=null)?viewInfo.position:"CENTER";

        // A null viewInfo means "CENTER". A null or unknown position logs a warning and keeps
        // Gravity.CENTER.
        int gravity = Gravity.CENTER;
        switch(position != null ? position : "") {
            case "TOP_LEFT":
                gravity = Gravity.LEFT | Gravity.TOP;
                break;
            case "TOP_RIGHT":
                gravity = Gravity.RIGHT | Gravity.TOP;
                break;
            case "UNDER_LEFT":
                gravity = Gravity.LEFT | Gravity.BOTTOM;
                break;
            case "UNDER_RIGHT":
                gravity = Gravity.RIGHT | Gravity.BOTTOM;
                break;
            case "CENTER":
                gravity = Gravity.CENTER;
                break;
            default:
                MediaLog.logWarning("OnScreenAlertView","position is not set or invalid: " + position);
                break;
        }


        // This check comes after the gravity is worked out, so an alert without text can still log
        // a position warning before returning without showing anything.
        if (segments.size()==0) {
            MediaLog.logWarning("OnScreenAlertView","no text data in the alert message");
            return;
        }

        // Directly update message with the given duration
        showSegments(segments, gravity, durationMs);
    }

    /**
     * A null detail info gives a null style, which updateText treats as plain text. Otherwise the
     * font size is taken as a percentage of the height, and an empty or unparsable color becomes
     * white.
     */
    private TextStyle toTextStyle(NativePlugin.QOEViewDetailInfo viewDetailInfo) {

        if (viewDetailInfo==null) {
            return null;
        }

        return new TextStyle.Builder()
                .setFontSize(viewDetailInfo.fontSize, 100)
                .setFontColor(ViewUtils.parseColorOrDefault(viewDetailInfo.fontColor, Color.WHITE))
                .setStyle(
                        viewDetailInfo.fontStyleBold,
                        viewDetailInfo.fontStyleItalic,
                        viewDetailInfo.underline).build();
    }

    private static SpannableString buildSpannable(String text, TextStyle style, int height) {
        SpannableString spannable = new SpannableString(text);
        if (style != null) {
            int spanLength = spannable.length();
            spannable.setSpan(new ForegroundColorSpan(style.fontColor), 0, spanLength, 0);
            // Bold and italic together combine to Typeface.BOLD_ITALIC, and neither gives 0, the
            // normal style.
            int spanStyle = (style.bold ? Typeface.BOLD : 0) | (style.italic ? Typeface.ITALIC : 0);
            spannable.setSpan(new StyleSpan(spanStyle), 0, spanLength, 0);
            if (style.underline) {
                spannable.setSpan(new UnderlineSpan(), 0, spanLength, 0);
            }

            // The size is clamped to 2 to 30 percent of the height, then turned into pixels.
            // fontSize 5 at height 1080 gives 54, while 50 is clamped to 30 and gives 324.
            float fontSize = ViewUtils.clampFloat(2f, style.fontSize, 30f);
            MediaLog.logInfo("OnScreenAlertView","fontSize=" + fontSize + " displayHeight=" + height);

            // font size is a percentage of the display height
            spannable.setSpan(new AbsoluteSizeSpan((int)(fontSize * height / 100f)), 0, spanLength, 0);

        }
        return spannable;
    }


    public static class ViewUtils {

        private static float clampFloat(float min, float value, float max) {
            return value < min ? min : value > max ? max : value;
        }

        /**
         * Any string that Color.parseColor rejects, such as "blue2", returns defaultColor instead
         * of throwing.
         */
        private static int parseColorOrDefault(String colorStr, int defaultColor) {
            int color;
            if (TextUtils.isEmpty(colorStr)) {
                color = defaultColor;
            } else {
                try {
                    color=Color.parseColor(colorStr);
                } catch(IllegalArgumentException e) {
                    color = defaultColor;
                }
            }
            return color;
        }
    }

    /**
     * Immutable description of one segment's look, where fontSize is a percentage of the view
     * height.
     */
    private static final class TextStyle {
        public final float fontSize;
        public final int sizeLimit;
        public final boolean bold;
        public final boolean italic;
        public final boolean underline;
        public final int fontColor;

        private TextStyle(float fontSize, int sizeLimit, int fontColor, boolean bold, boolean italic, boolean underline) {
            this.fontSize = fontSize;
            this.sizeLimit = sizeLimit;
            this.fontColor = fontColor;
            this.bold = bold;
            this.italic = italic;
            this.underline = underline;
        }

        private static class Builder {
            /**
             * Defaults apply when a setter is not called: size 10, no bold, italic or underline,
             * and fontColor 0.
             */
            private float fontSize = 10f;
            private int sizeLimit = 2;
            private boolean bold;
            private boolean italic;
            private boolean underline;
            private int fontColor;

            public Builder() {
            }

            public Builder setFontSize(float fontSize, int sizeLimit) {
                this.fontSize = fontSize;
                this.sizeLimit = sizeLimit;
                return this;
            }

            public Builder setStyle(boolean bold, boolean italic, boolean underline) {
                this.bold = bold;
                this.italic = italic;
                this.underline = underline;
                return this;
            }

            public Builder setFontColor(int color) {
                this.fontColor = color;
                return this;
            }

            public TextStyle build() {
                return new TextStyle(fontSize, sizeLimit, fontColor, bold, italic, underline);
            }
        }
    }
}
