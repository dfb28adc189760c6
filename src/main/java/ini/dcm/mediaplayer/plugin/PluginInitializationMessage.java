/*
 * Parses the init JSON with Gson into plain fields. create reads the top-level strings, then each
 * entry of the plugins object, and turns each entry's param into a typed config chosen by the
 * entry's key. Gson's JsonObject keeps entries in document order and the LinkedHashMap keeps that
 * order, so toString lists the plugins as they appear.
 */
package ini.dcm.mediaplayer.plugin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The plugin initialization message (init.json): platform, authentication service and token URL,
 * and the plugins by name, each with its script URL template and its configuration.
 */
class PluginInitializationMessage {
    String platform;
    String service;
    String tokenUrl;
    /**
     * Keyed by the entry's JSON key, not by its name field; the key also picks the param type.
     */
    final Map<String, Plugin> plugins = new LinkedHashMap<>();

    static class Plugin {
        String name;
        String version;
        String url;
        /**
         * A QoeConfig, DrmConfig, AdaptiveConfig or NetworkConfig instance, or null.
         */
        Object param;

        static class QoeConfig {
            String serverUrl;
            int interval;
            Object config;
        }

        static class DrmConfig {
            List<ProtectionSystem> protectionSystems;

            static class ProtectionSystem {
                String uuid;
                int priority;
            }
        }

        /**
         * Has no fields, so Gson ignores every member of the param, and the instance only shows
         * that a param object was present.
         */
        static class AdaptiveConfig {
        }

        static class NetworkConfig {
        }

        @Override
        public String toString() {
            return "Plugin(" + name + ", " + version + ")";
        }
    }

    /**
     * Parses init.json. A plugin's param is read by the plugin's name: qoe, drm, adaptivestreaming
     * or network; other names keep a null param.
     */
    static PluginInitializationMessage create(String json) {
        Gson gson = new Gson();
        // Malformed JSON makes Gson throw JsonSyntaxException here.
        JsonObject root = gson.fromJson(json, JsonObject.class);
        PluginInitializationMessage message = new PluginInitializationMessage();
        message.platform = string(root, "platform");
        message.service = string(root, "service");
        message.tokenUrl = string(root, "tokenUrl");
        // A missing plugins key leaves the map empty; a plugins value that is not an object makes
        // getAsJsonObject throw.
        JsonObject plugins = root.getAsJsonObject("plugins");
        if (plugins != null) {
            for (Map.Entry<String, JsonElement> entry : plugins.entrySet()) {
                // Each entry must be an object, otherwise getAsJsonObject throws and the whole
                // parse fails.
                JsonObject object = entry.getValue().getAsJsonObject();
                Plugin plugin = new Plugin();
                plugin.name = string(object, "name");
                plugin.version = string(object, "version");
                plugin.url = string(object, "url");
                JsonElement param = object.get("param");
                Class<?> type = paramType(entry.getKey());
                // A param that is missing, not an object, or under an unknown key is dropped
                // rather than failing the parse.
                if (param != null && param.isJsonObject() && type != null) {
                    plugin.param = gson.fromJson(param, type);
                }
                message.plugins.put(entry.getKey(), plugin);
            }
        }
        return message;
    }

    private static Class<?> paramType(String name) {
        switch (name) {
            case "qoe":
                return Plugin.QoeConfig.class;
            case "drm":
                return Plugin.DrmConfig.class;
            case "adaptivestreaming":
                return Plugin.AdaptiveConfig.class;
            case "network":
                return Plugin.NetworkConfig.class;
            default:
                return null;
        }
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // A missing key and JSON null both give null; a number such as 3 comes back as "3", while
        // an object throws.
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    @Override
    public String toString() {
        return "PluginInitializationMessage(" + platform + ", " + service + ", " + plugins.values() + ")";
    }
}
