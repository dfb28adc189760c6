package ini.dcm.mediaplayer.ibis.js;

/**
 * The plugin's methods that scripts call back through __plugin_callbacks.
 */
public interface PluginMethodInvocation {
    void invokeSetKeyResponseMethod(int sessionId, String keyResponse);

    void invokeRequestShowAlertMethod(String alertInfo, String viewInfo, String charset);

    void invokeProvideQOEResponseMethod(String response);
}
