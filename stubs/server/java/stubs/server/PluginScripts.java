// Stand-in for the service's player-plugin server (can't be had): the init file, the token reply,
// the QoE reply and plugin scripts of its own that use every call the player's JavaScript plugin
// makes (no copy of any published script). Served under /plugin/ (see reply).
package stubs.server;

/**
 * The plugin server's answers. The adaptive script picks the highest video bitrate within the
 * estimate and has no rule for other media (it throws, and the player decides); the network
 * script marks manifest and fragment requests; the DRM script posts licence requests to the configured server,
 * else to the service's own licence server;
 * the QoE script posts each event to the QoE server and hands its reply back to the player.
 */
public final class PluginScripts {
    private PluginScripts() {
    }

    static final String ADAPTIVE =
            "function AdaptivePlugin() {}\n"
            + "AdaptivePlugin.onConfiguration = function(conf) {};\n"
            + "AdaptivePlugin.estimateBandwidth = function(samples, total) {\n"
            + "  var bytes = 0, ms = 0;\n"
            + "  for (var i = 0; i < samples.length; i++) { bytes += samples[i].size; ms += samples[i].elapsedTime; }\n"
            + "  return ms > 0 ? Math.floor(bytes * 8000 / ms) : -1;\n"
            + "};\n"
            + "AdaptivePlugin.determineNextRepresentation = function(stream, reps, last, bandwidth, buffered) {\n"
            + "  if (stream.mediaType !== 'video') throw new Error('no rule for ' + stream.mediaType);\n"
            + "  var best = -1;\n"
            + "  for (var i = 0; i < reps.length; i++)\n"
            + "    if (reps[i].bitrate <= bandwidth && (best < 0 || reps[i].bitrate > reps[best].bitrate)) best = i;\n"
            + "  return best;\n"
            + "};\n";

    static final String NETWORK =
            "function NetworkPlugin() {}\n"
            + "NetworkPlugin.onManifestRequest = function(request) {\n"
            + "  request.headers.push({name: 'X-Plugin', value: 'stand-in'});\n"
            + "};\n"
            + "NetworkPlugin.onManifestResponse = function(response) {};\n"
            + "NetworkPlugin.onFragmentRequest = function(request, mediaType) {\n"
            + "  request.headers.push({name: 'X-Plugin', value: 'stand-in'});\n"
            + "};\n"
            + "NetworkPlugin.onFragmentResponse = function(response, mediaType) {};\n";

    static String drm(String base) {
        return "function DRMPlugin() {}\n"
            + "DRMPlugin.onKeyRequired = function(protections) {\n"
            + "  return protections.length > 0 ? protections[0] : null;\n"
            + "};\n"
            + "DRMPlugin.onKeyRequest = function(sessionId, keyRequest, protection) {\n"
            + "  var request = new HTTPRequest();\n"
            + "  request.open('POST', keyRequest.requestUrl || Configuration.get('plugin.drm.widevine.license.url')"
            + " || '" + base + "/license');\n"
            + "  request.responseType = 'arraybuffer';\n"
            + "  request.onload = function() {\n"
            + "    if (request.status == 200) DRMPlugin.setKeyResponse(sessionId, {errorCode: 0, message: request.response});\n"
            + "    else DRMPlugin.setKeyResponse(sessionId, {errorCode: request.status, errorMessage: 'licence server ' + request.status});\n"
            + "  };\n"
            + "  request.onerror = function() {\n"
            + "    DRMPlugin.setKeyResponse(sessionId, {errorCode: -1004, errorMessage: 'licence server unreachable'});\n"
            + "  };\n"
            + "  request.send(keyRequest.message);\n"
            + "};\n"
            + "DRMPlugin.onKeyResult = function(sessionId, result) {};\n";
    }

    static final String QOE =
            "function QOEPlugin() {}\n"
            + "QOEPlugin.onConfiguration = function(conf) {};\n"
            + "QOEPlugin.onQOEEvent = function(message, props) {\n"
            + "  var request = new HTTPRequest();\n"
            + "  request.open('POST', Configuration.get('plugin.qoe.serverURL'));\n"
            + "  request.setRequestHeader('Authorization', 'Bearer ' + props.authenticationToken);\n"
            + "  request.onload = function() { if (request.status == 200) QOEPlugin.provideQOEResponse(request.response); };\n"
            + "  request.send(message);\n"
            + "};\n";

    /** The init file: the four plugins, their script URLs and settings, and the token URL. */
    public static String initJson(String base) {
        String scripts = base + "/plugin/scripts/[platform]/";
        return "{\"platform\":\"android\",\"service\":\"animestore\",\"tokenUrl\":\"" + base + "/plugin/token\",\"plugins\":{"
                + plugin("adaptivestreaming", scripts, "{}") + ","
                + plugin("network", scripts, "{}") + ","
                + plugin("drm", scripts, "{\"protectionSystems\":[{\"uuid\":\"edef8ba9-79d6-4ace-a3c8-27dcd51d21ed\",\"priority\":2},"
                        + "{\"uuid\":\"9a04f079-9840-4286-ab92-e65be0885f95\",\"priority\":1}]}") + ","
                + plugin("qoe", scripts, "{\"serverUrl\":\"" + base + "/plugin/qoe\",\"interval\":30}") + "}}";
    }

    private static String plugin(String name, String scripts, String param) {
        return "\"" + name + "\":{\"name\":\"" + name + "\",\"version\":\"1.0.0\",\"url\":\"" + scripts + name
                + "-[version].js\",\"param\":" + param + "}";
    }

    /** The reply to a GET or POST of path under /plugin/, or null when there is none. */
    public static String reply(String path, String base) {
        switch (path) {
            case "/plugin/init.json":
                return initJson(base);
            case "/plugin/token":
                return "{\"auth\":true,\"token\":\"stand-in-token\"}";
            case "/plugin/qoe":
                return "{\"reportInterval\":30}";
            case "/plugin/scripts/android/adaptivestreaming-1.0.0.js":
                return ADAPTIVE;
            case "/plugin/scripts/android/network-1.0.0.js":
                return NETWORK;
            case "/plugin/scripts/android/drm-1.0.0.js":
                return drm(base);
            case "/plugin/scripts/android/qoe-1.0.0.js":
                return QOE;
            default:
                return null;
        }
    }
}
