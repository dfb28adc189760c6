package app.config;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Server URLs and other settings looked up by int key, read from the settings file
 * assets/server_urls.properties. "{base}" in a value stands for the base_url setting, which the
 * system property danime.base_url overrides.
 */
public final class StringResources {
    private static final Properties values = new Properties();

    public static void initialize(Context context) {
        try (InputStream in = context.getAssets().open("server_urls.properties")) {
            values.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("server_urls.properties", e);
        }
    }

    public static String get(int key) {
        String value = values.getProperty(Integer.toString(key));
        return value == null ? null
                : value.replace("{base}", System.getProperty("danime.base_url", values.getProperty("base_url")));
    }

    public static String getString(int key) {
        return get(key);
    }

    public static String getUrl(int key) {
        return get(key);
    }

    public static String getUserStatusUrl(int service, int key) {
        return get(key);
    }
}
