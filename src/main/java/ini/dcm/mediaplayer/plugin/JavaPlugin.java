/*
 * Supplies a media-player plugin whose adaptive, network, DRM and QOE parts are minimal built-in
 * handlers instead of native logic. The constructor creates one instance of each handler, and the
 * getters hand out those same instances for the plugin's lifetime. Only the DRM handler does real
 * work. It picks a content-protection scheme from the configuration in onKeyRequired, then in
 * onKeyRequest posts the key request to a license server and routes the outcome through
 * setKeyResponse to the registered callback. The other handlers pass requests through, ignore
 * events, or forward alerts to the base class.
 */
package ini.dcm.mediaplayer.plugin;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import ini.dcm.mediaplayer.MediaLog;
import ini.dcm.mediaplayer.ibis.LicenseHttpClient;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class JavaPlugin extends BaseNativePlugin {

    private final NativePlugin.AdaptivePlugin adaptivePlugin;
    private final NativePlugin.NetworkPlugin networkPlugin;
    private final NativePlugin.DRMPlugin drmPlugin;
    private final NativePlugin.QOEPlugin qoePlugin;

    public JavaPlugin(Context context) {
        // Convenience constructor that starts with an empty SharedData and Configuration. The
        // package-private constructor below lets callers inject their own.
        this(context, new NativePlugin.SharedData(), new NativePlugin.Configuration());
    }

    JavaPlugin(Context context, NativePlugin.SharedData sharedData, NativePlugin.Configuration config) {
        super(sharedData, config);

        // The three inner-class handlers are non-static, so they read this plugin's configuration
        // and base-class methods directly.
        adaptivePlugin = new NoOpAdaptivePlugin();
        networkPlugin = new PassThroughNetworkPlugin();
        drmPlugin = new DrmKeyHandler();
        qoePlugin = new StubQOEPlugin();
    }

    @Override
    public NativePlugin.AdaptivePlugin getAdaptivePlugin() {
        return adaptivePlugin;
    }

    @Override
    public NativePlugin.NetworkPlugin getNetworkPlugin() {
        return networkPlugin;
    }

    @Override
    public NativePlugin.DRMPlugin getDrmPlugin() {
        return drmPlugin;
    }

    @Override
    public NativePlugin.QOEPlugin getQOEPlugin() {
        return qoePlugin;
    }

    @Override
    public void prepare(String url, Handler eventHandler, NativePlugin.PreparationListener listener, long drmSessionId) {
        // Nothing to prepare
    }

    /**
     * Implementation of QOEPlugin that only forwards alert requests.
     */
    public class StubQOEPlugin implements NativePlugin.QOEPlugin {
        @Override
        public void deleteCachedScript() {
            // Each handler in this class rejects deleteCachedScript the same way, so callers must
            // not expect it to succeed.
            throw new UnsupportedOperationException("deleteCachedScript is not supported");
        }

        @Override
        public void onQOEEvent(String key, Map<String, Object> requestInfo) {

        }

        @Override
        public void onConfiguration(QOEConfig config) {

        }

        @Override
        public void provideQOEResponse(String response) {

        }

        @Override
        public void requestShowAlert(NativePlugin.QOEHighlyCriticalInfo criticalInfo, NativePlugin.QOEViewInfo viewInfo, String errorDescription) {
            // The other QOE callbacks are deliberately empty, and only alerts reach the base class
            // through notifyPreAlert.
            notifyPreAlert(criticalInfo, viewInfo, errorDescription);
        }
    }

    /**
     * Implementation of DRMPlugin that handles license requests.
     */
    public class DrmKeyHandler implements NativePlugin.DRMPlugin {
        /**
         * Must be set through setCallback before any key response is delivered, because
         * setKeyResponse calls it without a check.
         */
        private Callback callback = null;
        /**
         * Written by onKeyRequired only when it picks a scheme that has custom data; otherwise the
         * earlier values remain.
         */
        UUID licenseUuid = null;
        String customData = null;

        @Override
        public void deleteCachedScript() {
            throw new UnsupportedOperationException("deleteCachedScript is not supported");
        }

        @Override
        public void onKeyRequest(int requestId, KeyRequest keyRequest, ContentProtection contentProtection) {
            // Builds the license URL and headers per scheme, then posts synchronously on the
            // calling thread, including any retry sleeps.
            byte[] requestMessage = keyRequest.message;
            String licenseUrl = keyRequest.requestUrl;
            HashMap<String, List<String>> headers = new HashMap<>();

            NativePlugin.Configuration netConfig = getConfiguration();
            if (contentProtection.uuid.equals("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed")) {
                // For the Widevine scheme, a null or empty request URL falls back to the
                // configured URL. The PlayReady branch below replaces only a null URL.
                if (TextUtils.isEmpty(licenseUrl)) {
                    licenseUrl = netConfig.get("plugin.drm.widevine.license.url");
                }
                // customData comes from the last onKeyRequired selection and may be null if none
                // carried custom data.
                LicenseHttpClient.addHeader(headers, "AcquireLicenseAssertion", customData);
                LicenseHttpClient.addHeader(headers, "User-Agent", "SamplePlayer (default)");
            } else if (contentProtection.uuid.equals("9a04f079-9840-4286-ab92-e65be0885f95")) {
                if (licenseUrl == null) {
                    licenseUrl = netConfig.get("plugin.drm.playready.license.url");
                }
                LicenseHttpClient.addHeader(headers, "User-Agent", "SamplePlayer (default; playready)");
                if (netConfig.contains("plugin.drm.playready.license.httpHeaders")) {
                    LicenseHttpClient.addHeaders(headers, netConfig.get("plugin.drm.playready.license.httpHeaders"));
                }
            } else {
                // Unrecognised schemes get no license URL, but the general headers below are still
                // added.
                licenseUrl = null;
            }
            // General DRM headers are added after the scheme-specific ones, for every scheme.
            if (netConfig.contains("drm.config.http.headers")) {
                LicenseHttpClient.addHeaders(headers, netConfig.get("drm.config.http.headers"));
            }

            try {
                boolean drmRetryEnabled = parseBoolean(netConfig.get("drm.config.retry"), false);
                // drm.config.retry_count counts the first attempt too. For example, a count of 3
                // allows at most two further posts, while 0 or 1 allows none.
                int drmRetryCount = parseIntOrDefault(netConfig.get("drm.config.retry_count"), 0);
                int drmRetryInterval = parseIntOrDefault(netConfig.get("drm.config.retry_interval"), 0);
                // Redirect limit handed to the HTTP client, 5 unless configured.
                int maxRet = parseIntOrDefault(netConfig.get("drm.config.max_redirects"), 5);

                LicenseHttpClient drmCallback = new LicenseHttpClient(maxRet);
                LicenseHttpClient.Response response = drmCallback.post(licenseUrl, headers, requestMessage);

                if (!response.isSuccessful() && drmRetryEnabled) {
                    // Retry only on request timeout (408) or service unavailable (503)
                    for (int i = 1; i < drmRetryCount && (response.status == 408 || response.status == 503); i++) {
                        try {
                            // Waits drm.config.retry_interval milliseconds (0 by default); an
                            // interruption is swallowed and the retry goes ahead.
                            Thread.sleep(drmRetryInterval);
                        } catch (Exception ignored) {
                        }
                        response = drmCallback.post(licenseUrl, headers, requestMessage);
                        if (response.isSuccessful()) {
                            break;
                        }
                    }
                }
                if (response.isSuccessful()) {
                    KeyResponse result = new KeyResponse(response.body);
                    setKeyResponse(requestId, result);
                } else {
                    // The failure body is decoded as UTF-8 text and used as the error message
                    // alongside the HTTP status.
                    KeyResponse result = new KeyResponse(response.status, bytesToString(response.body));
                    setKeyResponse(requestId, result);
                }
            } catch (IOException e) {
                // Any IOException from posting is reported to the callback as error code -1004
                // with the exception text.
                KeyResponse result = new KeyResponse(-1004, e.toString());
                setKeyResponse(requestId, result);
            }
        }

        private boolean parseBoolean(String configuration, boolean defaultValue) {
            // Only the exact string "true" yields true; anything else, including "TRUE" or null,
            // yields defaultValue.
            try {
                return configuration != null && configuration.equals("true") ? true : defaultValue;
            } catch (Exception e) {
                return defaultValue;
            }
        }

        private int parseIntOrDefault(String configuration, int defaultValue) {
            try {
                // Null or empty gives defaultValue, and non-numeric text such as "abc" also falls
                // back via the caught NumberFormatException.
                return TextUtils.isEmpty(configuration) ? defaultValue : Integer.parseInt(configuration);
            } catch (Exception e) {
                return defaultValue;
            }
        }

        /**
         * Returns null for a null body or if decoding fails.
         */
        private String bytesToString(byte[] bytes) {
            if (bytes == null)
                return null;
            try {
                return new String(bytes, Charset.forName("UTF-8"));
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public void onKeyResult(int requestId, KeyResult result) {
            // Only logs; key results cause no further action.
            MediaLog.d("BaseNativePlugin", "Key result (" + requestId + "): error=" + result.errorCode);
        }

        @Override
        public void setCallback(Callback callback) {
            this.callback = callback;
        }

        @Override
        public void setKeyResponse(int requestId, KeyResponse response) {
            int errorCode = response.errorCode;
            if (errorCode != 0) {
                callback.onKeyError(requestId, errorCode, response.errorMessage);
            } else {
                byte[] message = response.message;
                callback.onKeyResponse(requestId, message);
            }
        }

        @Override
        public ContentProtection onKeyRequired(ContentProtection[] contentProtection) {
            NativePlugin.Configuration netConfig = getConfiguration();

            ContentProtection cpd = null, fallback = null;
            for (ContentProtection cp : contentProtection) {
                boolean isWidevine = cp.uuid.equals("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");
                boolean isPlayReady = cp.uuid.equals("9a04f079-9840-4286-ab92-e65be0885f95");
                boolean required = false, optional = false;
                if (isWidevine) {
                    // This writes into the caller's ContentProtection object, so the configured
                    // custom data, even null, replaces whatever it held.
                    cp.customData = netConfig.get("plugin.drm.widevine.license.customData");
                    required = TextUtils.isEmpty(cp.customData) ? false : true;
                    optional = !required;
                } else if (isPlayReady) {
                    cp.customData = netConfig.get("plugin.drm.playready.license.customData");
                    required = TextUtils.isEmpty(cp.customData) ? false : true;
                    optional = !required;
                }
                if (cpd == null && required) {
                    cpd = cp;
                }
                if (fallback == null && optional) {
                    fallback = cp;
                }

            }
            if (cpd != null) {
                // Remembered so that onKeyRequest can send this scheme's custom data in the
                // license header.
                licenseUuid = UUID.fromString(cpd.uuid);
                customData = cpd.customData;
            }

            // Example: given [PlayReady without custom data, Widevine with custom data], fallback
            // is PlayReady but Widevine is returned.
            return cpd == null ? fallback : cpd;
        }

    }


    /**
     * NetworkPlugin implementation that simply passes through the data.
     */
    public class PassThroughNetworkPlugin implements NativePlugin.NetworkPlugin {
        @Override
        public void deleteCachedScript() {
            throw new UnsupportedOperationException("deleteCachedScript is not supported");
        }

        @Override
        public Request onManifestRequest(Request request) {
            // Pass through without modification
            return request;
        }

        @Override
        public void onManifestResponse(Response response) {
            // Responses are left to the interface's default handling.
            NativePlugin.NetworkPlugin.super.onManifestResponse(response);
        }

        @Override
        public Request onFragmentRequest(Request request, String mediaType) {
            // Pass through without modification
            return request;
        }

        @Override
        public void onFragmentResponse(Response response, String mediaType) {
            NativePlugin.NetworkPlugin.super.onFragmentResponse(response, mediaType);
        }
    }

    /**
     * AdaptivePlugin implementation that provides no adaptive logic.
     * - onConfiguration returns the same config as provided.
     * - determineNextRepresentation returns -1.
     * - estimateBandwidth returns -1 (invalid estimate).
     */
    public static class NoOpAdaptivePlugin implements NativePlugin.AdaptivePlugin {
        /**
         * Starts as a fresh default configuration and is replaced only by setConfiguration.
         */
        AdaptiveStreamingConfiguration configuration = new AdaptiveStreamingConfiguration();

        @Override
        public AdaptiveStreamingConfiguration getConfiguration() {
            return configuration;
        }

        @Override
        public AdaptiveStreamingConfiguration onConfiguration(AdaptiveStreamingConfiguration config) {
            // Returns the argument without storing it, so getConfiguration is unaffected.
            return config;
        }

        @Override
        public void setConfiguration(AdaptiveStreamingConfiguration config) {
            this.configuration = config;
        }

        @Override
        public void deleteCachedScript() {
            throw new UnsupportedOperationException("deleteCachedScript is not supported");
        }

        @Override
        public int determineNextRepresentation(Stream stream, Representation[] representations, int currentIndex, int estimatedBandwidthBps, long cachedDurationMillis) {
            // No automatic switch logic
            return -1;
        }

        @Override
        public int estimateBandwidth(BandwidthEstimationSample[] samples, long totalBytesTransferred) {
            // No bandwidth estimation
            return -1;
        }
    }
}
