/*
 * Wraps android.util.Log behind one static threshold: each method writes only when the stored
 * level is at or below its own LogLevel value, so raising the level silences the lower methods.
 * The enum maps numeric levels and short codes to each other. setLevel stores a raw int without
 * checking it against the enum.
 */
package ini.dcm.mediaplayer.ibis;

import android.util.Log;

import java.util.Locale;

public class MediaLog {
    // Define constants for each log level

    public enum LogLevel {
        VERBOSE(2,"V"),
        EXTENDED_MEDIA_CODEC_DEBUG(3,"EXMD"),
        EXTENDED_DEBUG(4,"EXD"),
        DEBUG(5,"D"),
        INFO(6,"I"),
        WARN(7,"W"),
        ERROR(8,"E"),
        FATAL(9,"F"),
        SILENT(10,"S");

        private String shortName;

        private int value;

        LogLevel(int logLevel,String shortName){
            value=logLevel;
            this.shortName=shortName;
        }

        public String getShortName() {
            return this.shortName;
        }
        public int getValue(){
            return value;
        }

        /**
         * Matching is exact and case-sensitive, and a null or unknown name returns DEBUG.
         */
        public static LogLevel fromShortName(String str){
            for (LogLevel l : LogLevel.values()) {
                if (l.shortName.equals(str)) {
                    return l;
                }
            }
            return LogLevel.DEBUG;
        }

        /**
         * Any unmatched value, such as 1 or 11, also returns DEBUG.
         */
        public static LogLevel fromValue(int val){
            for (LogLevel l : LogLevel.values()) {
                if (l.value==val) {
                    return l;
                }
            }
            return LogLevel.DEBUG;
        }
    }


    /**
     * Used only by logQueueSecureInputTime; the other methods take a tag parameter that shadows
     * this field.
     */
    private static String tag = "EXTENDED_MEDIA_CODEC";
    // LogLevel.DEBUG
    private static int level = 5;


    /**
     * Example: 7 lets through only warnings, errors and stack traces. 9 or 10 silences every
     * method, since none checks a value above 8.
     */
    public static void setLevel(int level) {
        MediaLog.level = level;
    }

    public static void logVerbose(String tag, String msg) {
        if (level <= LogLevel.VERBOSE.getValue()) {
            Log.v(tag, msg);
        }
    }
    /**
     * Gated at EXTENDED_DEBUG (4) but written at Android debug priority, so it appears only at
     * level 4 or lower.
     */
    public static void logExtendedDebug(String tag, String msg) {
        if (level <= LogLevel.EXTENDED_DEBUG.getValue()) {
            Log.d(tag, msg);
        }
    }

    public static void logDebug(String tag, String msg) {
        if (level <= LogLevel.DEBUG.getValue()) {
            Log.d(tag, msg);
        }
    }
    public static void logInfo(String tag, String msg) {
        if (level <= LogLevel.INFO.getValue()) {
            Log.i(tag, msg);
        }
    }
    public static void logWarning(String tag, String msg) {
        if (level <= LogLevel.WARN.getValue()) {
            Log.w(tag, msg);
        }
    }
    public static void logError(String tag, String msg) {
        if (level <= LogLevel.ERROR.getValue()) {
            Log.e(tag, msg);
        }
    }

    public static void logVerboseWithThrowable(String tag, String msg, Throwable tr) {
        if (level <= LogLevel.VERBOSE.getValue()) {
            Log.v(tag, msg, tr);
        }
    }
    public static void logDebugWithThrowable(String tag, String msg, Throwable tr) {
        if (level <= LogLevel.DEBUG.getValue()) {
            Log.d(tag, msg, tr);
        }
    }
    public static void logInfoWithThrowable(String tag, String msg, Throwable tr) {
        if (level <= LogLevel.INFO.getValue()) {
            Log.i(tag, msg, tr);
        }
    }
    public static void logWarningWithThrowable(String tag, String msg, Throwable tr) {
        if (level <= LogLevel.WARN.getValue()) {
            Log.w(tag, msg, tr);
        }
    }
    public static void logErrorWithThrowable(String tag, String msg, Throwable tr) {
        if (level <= LogLevel.ERROR.getValue()) {
            Log.e(tag, msg, tr);
        }
    }

    /**
     * The difference is formatted in whatever unit the caller's two timestamps use.
     */
    private static String formatQueueSecureInputTime(long startTime, long endTime) {
        long executionTime = (endTime - startTime);
        return String.format(Locale.US,"queueSecureInputBufferTime(%d)",executionTime);
    }

    /**
     * Requires level 3 or lower and logs under the class-wide tag.
     */
    public static void logQueueSecureInputTime(long startTime, long endTime) {
        if (level <= LogLevel.EXTENDED_MEDIA_CODEC_DEBUG.getValue()) {
            Log.d(tag, formatQueueSecureInputTime(startTime, endTime));
        }
    }


    /**
     * Writes the full stack trace as one error message, gated like logError.
     */
    public static void logErrorStackTrace(String tag, Throwable e) {
        if (level <= LogLevel.ERROR.getValue()) {
            Log.e(tag, Log.getStackTraceString(e));
        }
    }
}
