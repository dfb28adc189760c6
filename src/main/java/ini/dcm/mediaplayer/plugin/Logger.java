package ini.dcm.mediaplayer.plugin;

/**
 * Logging sink for load callbacks. The first argument of every method is a tag.
 */
interface Logger {
    void logInfo(String tag);

    void logException(String tag, Exception exception);

    void logEvent(String tag, String message);

    void logWarning(String tag);

    void logDetail(String tag, String content);
}
