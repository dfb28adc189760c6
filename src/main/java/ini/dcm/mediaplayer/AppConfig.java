package ini.dcm.mediaplayer;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide player settings by name (DRM scheme, licence server and custom data, ...), set by
 * the application through MediaPlayer.setDrmConfig and read by the DRM code.
 */
public final class AppConfig {
    private static final AppConfig instance = new AppConfig();

    private final Map<String, String> values = new HashMap<>();

    private AppConfig() {
    }

    public static AppConfig getInstance() {
        return instance;
    }

    /** The value set under the name, or null. */
    public synchronized String get(String name) {
        return values.get(name);
    }

    public synchronized void set(String name, String value) {
        values.put(name, value);
    }
}
