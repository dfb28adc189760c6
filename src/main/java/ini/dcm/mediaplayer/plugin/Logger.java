package ini.dcm.mediaplayer.plugin;

/**
 * Receives the results of script loads. The first argument of every method but
 * onInitScriptLoaded is the name of the loaded script.
 */
interface Logger {
    void onScriptCancel(String name);

    void onScriptError(String name, Exception exception);

    void onScriptUpdated(String name, String content);

    void onInitScriptLoaded(String content);

    void onScriptLoaded(String name, String content);
}
