package app.logging;

import android.util.Log;

/**
 * Log output of the resume-info and keep-alive code, plus its clock and its 8-digit message
 * sequence numbers.
 */
public final class Logger {
    private static final String TAG = "danimestb";

    /** The android.util.Log priority below which nothing is written. */
    public static int level = Log.INFO;

    public static void error(String tag, String message) {
        error(tag, message, null);
    }

    public static void error(String tag, String message, Throwable e) {
        if (level <= Log.ERROR) Log.e(TAG, tag + ": " + message, e);
    }

    public static void warn(String message) {
        if (level <= Log.WARN) Log.w(TAG, message);
    }

    public static void debug(String tag, String message) {
        if (level <= Log.DEBUG) Log.d(TAG, tag + ": " + message);
    }

    public static void logEntry(String tag, String message) {
        debug(tag, "> " + message);
    }

    public static void logReturn(String tag, String message) {
        debug(tag, "< " + message);
    }

    public static void begin(String tag, String message) {
        logEntry(tag, message);
    }

    public static void end(String tag, String message) {
        logReturn(tag, message);
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    public static long currentTime() {
        return now();
    }

    /** The sequence number after the given one: "00000000" gives "00000001", "99999999" gives "00000000". */
    public static String nextNumber(String number) {
        return String.format(java.util.Locale.ROOT, "%08d", (Long.parseLong(number) + 1) % 100000000L);
    }

    /** A time in milliseconds as h:mm:ss.SSS, e.g. 3723450 gives "1:02:03.450". */
    public static String formatTime(long millis) {
        return String.format(java.util.Locale.ROOT, "%d:%02d:%02d.%03d", millis / 3600000, millis / 60000 % 60,
                millis / 1000 % 60, millis % 1000);
    }
}
