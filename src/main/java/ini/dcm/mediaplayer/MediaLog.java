/*
 * Static logging front end for the player. Each tag-level method (v, d, i, w, e, with or without a
 * Throwable) forwards straight to the matching method of the ibis MediaLog. setMinimumLogLevel
 * maps a LogLevel to a priority number with toPriority, pushes it to that backend and keeps the
 * level's value in minimumLevel, which starts at SILENT. logEnter and logExit build a
 * "[Class#method] " prefix from the call stack and send it, with an arrow marker, through
 * logApiCall on the extended-debug path.
 */
package ini.dcm.mediaplayer;

import ini.dcm.mediaplayer.ibis.MediaLog.LogLevel;

import java.util.Locale;

public class MediaLog {
    private static final int verboseLevel = LogLevel.VERBOSE.getValue();
    private static final int debugLevel = LogLevel.DEBUG.getValue();
    private static final int infoLevel = LogLevel.INFO.getValue();
    private static final int warnLevel = LogLevel.WARN.getValue();
    private static final int errorLevel = LogLevel.ERROR.getValue();

    private static int getSilentLevelValue() {
        return LogLevel.SILENT.getValue();
    }
    /**
     * Starts at SILENT, and setMinimumLogLevel stores the value of the level it is given.
     */
    private static int minimumLevel = getSilentLevelValue();

    public static void logApiCall(String message) {
        ini.dcm.mediaplayer.ibis.MediaLog.logExtendedDebug("MediaPlayer_API_Called", message);
    }

    /**
     * Goes through setMinimumLogLevel rather than assigning the field, so Initializer runs and the
     * backend level is also set back to SILENT; the stored int is turned back into a LogLevel with
     * fromValue first.
     */
    static void resetMinimumLogLevel() {
        setMinimumLogLevel(LogLevel.fromValue(getSilentLevelValue()));
    };

    public static void d(String tag, String message) {
        ini.dcm.mediaplayer.ibis.MediaLog.logDebug(tag, message);
    }

    public static void e(String tag, String message) {
        ini.dcm.mediaplayer.ibis.MediaLog.logError(tag, message);
    }

    private static LogLevel getMinimumLogLevel() {
        return LogLevel.fromValue(minimumLevel);
    }

    public static void i(String tag, String message) {
        ini.dcm.mediaplayer.ibis.MediaLog.logInfo(tag, message);
    }
    public static void setMinimumLogLevel(LogLevel minimumLevel) {
        // Called before setLevel on every level change, including the reset path.
        Initializer.initialize();
        // Logging uses the requested level.
        ini.dcm.mediaplayer.ibis.MediaLog.setLevel(toPriority(minimumLevel));
        MediaLog.minimumLevel = minimumLevel.getValue();
    };
    public static void v(String tag, String message) {
        ini.dcm.mediaplayer.ibis.MediaLog.logVerbose(tag, message);
    }
    public static void w(String tag, String message) {
        ini.dcm.mediaplayer.ibis.MediaLog.logWarning(tag, message);
    }
    /**
     * Index 0 of the trace is this method and index 1 is logEnter or logExit, so index 2 is their
     * caller. For class ini.dcm.mediaplayer.Foo in method play the result is "[Foo#play] ". A
     * trace shorter than three frames gives an empty prefix.
     */
    private static String getCallerTag() {
        StackTraceElement[] trace = new Throwable().getStackTrace();
        if (trace.length >= 3) {
            String tag = trace[2].getClassName();
            // split takes a regex, so the dot is escaped; the last part is the simple class name,
            // with the $ of a nested class left in place.
            String[] nameParts = tag.split("\\.");
            tag = nameParts[nameParts.length - 1];
            String methodTag = trace[2].getMethodName();
            return String.format(Locale.US, "[%s#%s] ", tag, methodTag);
        }
        return "";
    }

    public static void logEnter(String trace) {
        logApiCall(getCallerTag() + "-->" + trace);
    }

    public static void d(String tag, String message, Throwable tr) {
        ini.dcm.mediaplayer.ibis.MediaLog.logDebugWithThrowable(tag, message, tr);
    }

    public static void e(String tag, String message, Throwable tr) {
        ini.dcm.mediaplayer.ibis.MediaLog.logErrorWithThrowable(tag, message, tr);
    }

    public static void i(String tag, String message, Throwable tr) {
        ini.dcm.mediaplayer.ibis.MediaLog.logInfoWithThrowable(tag, message, tr);
    }

    public static void v(String tag, String message, Throwable tr) {
        ini.dcm.mediaplayer.ibis.MediaLog.logVerboseWithThrowable(tag, message, tr);
    }


    public static void w(String tag, String message, Throwable tr) {
        ini.dcm.mediaplayer.ibis.MediaLog.logWarningWithThrowable(tag, message, tr);
    }
    /**
     * Values rise from VERBOSE 2 through EXTENDED_MEDIA_CODEC_DEBUG 3, EXTENDED_DEBUG 4 and DEBUG
     * 5 up to SILENT 10. Any constant not listed falls to default and gets 5, the same as DEBUG.
     */
    private static int toPriority(LogLevel logLevel) {
        switch (logLevel) {
            case VERBOSE:
                return 2;
            case DEBUG:
                return 5;
            case INFO:
                return 6;
            case WARN:
                return 7;
            case ERROR:
                return 8;
            case FATAL:
                return 9;
            case SILENT:
                return 10;
            case EXTENDED_DEBUG: return 4;
            case EXTENDED_MEDIA_CODEC_DEBUG: return 3;
            default:
                return 5;
        }
    }
    public static void logExit(String trace) {
        logApiCall(getCallerTag() + "<--" + trace);
    }

}
