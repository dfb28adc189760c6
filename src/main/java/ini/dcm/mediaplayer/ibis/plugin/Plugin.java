/*
 * Defines the contract between the player and a plugin, plus the value types passed across it. The
 * player opens and closes a session and asks for protection-system priorities. It also lets the
 * plugin rewrite manifest and fragment requests, see their responses, pick representations and
 * estimate bandwidth. DRM key exchanges report back through a DrmCallback, and QoE configuration
 * and events are handed in. Hook failures come as Plugin.Exception, which PluginTrackSelection and
 * PluginSupport catch to fall back to their own behaviour.
 */
package ini.dcm.mediaplayer.ibis.plugin;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The plugin as the player sees it: network, adaptive streaming, DRM and QoE hooks. PluginAdapter
 * implements it over a NativePlugin.
 */
public interface Plugin {

    /**
     * Shadows java.lang.Exception inside this interface, so "throws Exception" on the methods here
     * means this type, not any checked exception.
     */
    class Exception extends java.lang.Exception {
        public Exception(String message) {
            super(message);
        }

        public Exception(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** An error raised by the plugin's own script, not by the player. */
    class UserException extends Exception {
        public UserException(String message) {
            super(message);
        }
    }

    interface PluginConfiguration {
        boolean hasSetting(String key);

        String getSetting(String key);
    }

    /**
     * Has no fields; getAdaptiveConfiguration, setAdaptiveConfiguration and applyConfiguration
     * pass it around as an opaque value.
     */
    class AdaptiveConfiguration {
    }

    class Stream {
        /**
         * PluginTrackSelection sets this to the group's track type, and mediaType to video, audio
         * or text.
         */
        public int streamId;
        public String mediaType;
    }

    class Representation {
        public int bitrate;
    }

    class BandwidthSample {
        public long elapsedTime;
        public long size;
    }

    class HeaderField {
        public final String name;
        public final String value;

        public HeaderField(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    /**
     * Immutable; a hook that changes a request returns a new Request, and PluginSupport reads only
     * its uri and headers.
     */
    class Request {
        public final String uri;
        /**
         * A list, so a name can repeat; PluginSupport keeps only the last value per name when it
         * maps the list back to a DataSpec.
         */
        public final List<HeaderField> headers;
        public final long connectionTimeoutMs;
        public final long readTimeoutMs;

        public Request(String uri, List<HeaderField> headers, long connectionTimeoutMs, long readTimeoutMs) {
            this.uri = uri;
            this.headers = headers;
            this.connectionTimeoutMs = connectionTimeoutMs;
            this.readTimeoutMs = readTimeoutMs;
        }
    }

    /** A loaded manifest or fragment: its uri, original uri, headers, edge address and stream info. */
    class MediaSourceInfo {
        public final String uri;
        public final String originalUri;
        public final List<HeaderField> headers;
        public final String edgeIP;
        public final String info;

        public MediaSourceInfo(String uri, String originalUri, List<HeaderField> headers, String edgeIP, String info) {
            this.uri = uri;
            this.originalUri = originalUri;
            this.headers = headers;
            this.edgeIP = edgeIP;
            this.info = info;
        }
    }

    interface DrmCallback {
        void onKeyError(int requestId, int code, String message);

        void onKeyResponse(int requestId, byte[] response);
    }

    class ContentProtection {
        public final String uuid;
        public final byte[] psshData;
        public final String customData;

        public ContentProtection(String uuid, byte[] psshData, String customData) {
            this.uuid = uuid;
            this.psshData = psshData;
            this.customData = customData;
        }
    }

    class KeyRequest {
        public final String url;
        public final byte[] data;

        public KeyRequest(String url, byte[] data) {
            this.url = url;
            this.data = data;
        }
    }

    class KeyResult {
        public final boolean requestId;
        public final int status;
        public final String data;

        /**
         * The no-argument form sets requestId true with status 0 and no data; the (status, data)
         * form sets it false.
         */
        public KeyResult() {
            this(true, 0, null);
        }

        public KeyResult(int status, String data) {
            this(false, status, data);
        }

        public KeyResult(boolean requestId, int status, String data) {
            this.requestId = requestId;
            this.status = status;
            this.data = data;
        }
    }

    /** QoE report settings: the interval in seconds and the init.json's QoE config. */
    class QoeConfig {
        /**
         * Stays 10 unless the two-argument constructor sets another value.
         */
        public int interval = 10;
        public boolean isDownloadOnly;
        public Object config;

        public QoeConfig() {
        }

        public QoeConfig(int interval, boolean isDownloadOnly) {
            this.interval = interval;
            this.isDownloadOnly = isDownloadOnly;
        }

        /**
         * config is shared by reference rather than copied, so changes inside it show in both
         * objects.
         */
        public QoeConfig copy() {
            QoeConfig copy = new QoeConfig(interval, isDownloadOnly);
            copy.config = config;
            return copy;
        }
    }

    void onError(Exception e);

    UUID[] getProtectionSystemPriorities();

    void openSession() throws Exception;

    void closeSession() throws Exception;

    boolean hasDrmPlugin();

    boolean hasAdaptivePlugin();

    PluginConfiguration getConfiguration();

    AdaptiveConfiguration getAdaptiveConfiguration();

    void setAdaptiveConfiguration(AdaptiveConfiguration adaptiveConfiguration);

    AdaptiveConfiguration applyConfiguration(AdaptiveConfiguration adaptiveConfiguration) throws Exception;

    /**
     * Returns an index into representations; PluginTrackSelection treats a negative, out-of-range
     * or excluded index as no choice.
     */
    int determineNextRepresentation(Stream stream, Representation[] representations, int currentRepresentationIndex,
                                    int lastLoadedChunkEndTimeMs, long targetMinBufferingMs) throws Exception;

    int estimateBandwidth(BandwidthSample[] bandwidthSamples, long firstFragment) throws Exception;

    Request processManifestRequest(Request request) throws Exception;

    void processManifestResponse(MediaSourceInfo mediaSourceInfo) throws Exception;

    Request processFragmentRequest(Request request, String mediaType) throws Exception;

    void processFragmentResponse(MediaSourceInfo mediaSourceInfo, String mediaType) throws Exception;

    void setDrmCallback(DrmCallback callback);

    ContentProtection requireKeys(ContentProtection[] contentProtections) throws Exception;

    void onKeyRequest2(int requestId, KeyRequest keyRequest, ContentProtection contentProtection) throws Exception;

    void onKeyResult2(int requestId, KeyResult keyResult) throws Exception;

    QoeConfig processQoeConfiguration(QoeConfig qoeConfig) throws Exception;

    void onQoeEvent(String eventName, Map<String, Object> attributes) throws Exception;

    void requestScriptUpdate(Object pluginInfo);
}
