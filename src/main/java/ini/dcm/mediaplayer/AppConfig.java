package ini.dcm.mediaplayer;

import java.util.HashMap;
import java.util.Map;

/** The player's global settings (DRM licence settings, supported schemes), by key. */
public final class AppConfig {
    private static final AppConfig INSTANCE = new AppConfig();

    private final Map<String, String> values = new HashMap<>();

    private AppConfig() {}

    public static AppConfig getInstance() {
        return INSTANCE;
    }

    /** Returns the value, or "" when the key was never set. */
    public synchronized String get(String key) {
        String value = values.get(key);
        return value == null ? "" : value;
    }

    public String getString(String key) {
        return get(key);
    }

    public String getProperty(String key) {
        return get(key);
    }

    public synchronized void set(String key, String value) {
        values.put(key, value);
    }
}
