/*
 * Groups two static entry points that pair a network plugin with a response: one for manifest
 * responses, and one for fragment responses along with their media type.
 */
package ini.dcm.mediaplayer.plugin;

public final class NetworkPluginUtilsKt {
    public static void handleFragmentResponse(NativePlugin.NetworkPlugin plugin, NativePlugin.NetworkPlugin.Response response, String mediaType) {
        return;
    }

    public static void handleManifestResponse(NativePlugin.NetworkPlugin plugin, NativePlugin.NetworkPlugin.Response response) {
        return;
    }
}
