package ini.dcm.mediaplayer.plugin;

/**
 * Prepares a plugin the player falls back on, without an init file; the player opens its session
 * on its next try.
 */
public final class PluginLoader {
    private PluginLoader() {
    }

    public static void load(NativePlugin plugin) throws PluginException {
        plugin.prepare(null, null, null, 0L);
    }
}
