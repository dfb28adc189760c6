/*
 * Groups three static entry points that each take one native plugin: one to attach it, one to
 * release it and one to detach it.
 */
package ini.dcm.mediaplayer.plugin;

public final class PluginUtilsKt {
    public static void attachPlugin(NativePlugin pluginToAttach) {
        return;
    }

    public static void releasePlugin(NativePlugin pluginToRelease) {
        return;
    }

    public static void detachPlugin(NativePlugin pluginToDetach) {
        return;
    }
}
