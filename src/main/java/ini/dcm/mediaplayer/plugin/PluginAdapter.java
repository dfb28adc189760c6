/*
 * Adapts a native plugin to the player's Plugin interface. Most calls look up one sub-plugin
 * (adaptive, network, DRM or QOE) on the wrapped plugin, convert the player's arguments to native
 * types through the nested Converters, call the sub-plugin and convert its result back. When that
 * sub-plugin is absent, the methods return a fixed value instead: -1, null, a new default object,
 * or the input request unchanged. A PluginException from the native side is rethrown as
 * Plugin.Exception with its message and any cause. Settings are read through a
 * ConfigurationAdapter built once in the constructor.
 */
package ini.dcm.mediaplayer.plugin;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ini.dcm.mediaplayer.MediaLog;
import ini.dcm.mediaplayer.ibis.plugin.Plugin;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

public class PluginAdapter implements Plugin {

    /**
     * Typed as BaseNativePlugin rather than NativePlugin so that the adapter can read its
     * protectionSystemPriorities field directly.
     */
    @NonNull
    private final BaseNativePlugin nativePlugin;
    /**
     * Built once from the native plugin's configuration, so getConfiguration returns this same
     * wrapper on every call.
     */
    private final PluginConfiguration configuration;

    public PluginAdapter(NativePlugin plugin) {
        // The cast throws ClassCastException for any NativePlugin that is not a BaseNativePlugin,
        // so only such plugins can be wrapped.
        this.nativePlugin = (BaseNativePlugin) plugin;
        this.configuration = new ConfigurationAdapter(plugin.getConfiguration());
    }

    @Override
    public void onError(Plugin.Exception e) {

    }

    @Override
    public Plugin.AdaptiveConfiguration getAdaptiveConfiguration() {
        final NativePlugin.AdaptivePlugin adaptivePlugin = nativePlugin.getAdaptivePlugin();
        // With no adaptive plugin, a default configuration comes back.
        if (adaptivePlugin == null) {
            return new Plugin.AdaptiveConfiguration();
        }

        adaptivePlugin.getConfiguration();
        return new Plugin.AdaptiveConfiguration();
    }

    @Override
    public UUID[] getProtectionSystemPriorities() {
        return nativePlugin.protectionSystemPriorities;
    }

    @Override
    public void closeSession() throws Plugin.Exception {
        try {
            // Only PluginException is translated; unchecked exceptions from the native session
            // propagate as they are.
            nativePlugin.closeSession();
        } catch (PluginException e) {
            throw Converters.convertException(e);
        }
    }

    @Override
    public boolean hasDrmPlugin() {
        // The DRM methods below each run this same null check first and do nothing, or return
        // null, when it fails.
        return nativePlugin.getDrmPlugin() != null;
    }

    public NativePlugin getNativePlugin() {
        return nativePlugin;
    }

    @Override
    public PluginConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public void openSession() throws Plugin.Exception {
        try {
            nativePlugin.openSession();
        } catch (PluginException e) {
            throw Converters.convertException(e);
        }
    }

    @Override
    public boolean hasAdaptivePlugin() {
        return nativePlugin.getAdaptivePlugin() != null;
    }

    @Override
    public void setAdaptiveConfiguration(Plugin.AdaptiveConfiguration adaptiveConfiguration) {
        final NativePlugin.AdaptivePlugin adaptivePlugin = nativePlugin.getAdaptivePlugin();
        // With no adaptive plugin, the given configuration is dropped without any effect.
        if (adaptivePlugin == null) {
            return;
        }

        final NativePlugin.AdaptivePlugin.AdaptiveStreamingConfiguration configuration = Converters.toNativeAdaptiveConfiguration(adaptiveConfiguration);
        adaptivePlugin.setConfiguration(configuration);
    }

    @Override
    public int determineNextRepresentation(Stream stream, Representation[] representations, int currentRepresentationIndex, int estimatedBandwidthBps, long cachedDurationMillis) throws Exception {
        final NativePlugin.AdaptivePlugin adaptivePlugin = nativePlugin.getAdaptivePlugin();
        // -1 is returned instead of an index when there is no adaptive plugin to make the choice.
        if (adaptivePlugin == null) {
            return -1;
        }

        NativePlugin.AdaptivePlugin.Stream nativeStream = Converters.toNativeStream(stream);
        // The native array is filled position by position, so currentRepresentationIndex still
        // names the same entry. For example, index 2 of three inputs maps to
        // nativeRepresentations[2]. Only each representation's bitrate is carried over.
        NativePlugin.AdaptivePlugin.Representation[] nativeRepresentations = new NativePlugin.AdaptivePlugin.Representation[representations.length];
        for (int i = 0; i < representations.length; i++) {
            nativeRepresentations[i] = Converters.toNativeRepresentation(representations[i]);
        }

        // Conversion runs before the try, so only failures thrown by the native plugin's own
        // decision are turned into Plugin.Exception.
        try {
            return adaptivePlugin.determineNextRepresentation(
                    nativeStream,
                    nativeRepresentations,
                    currentRepresentationIndex,
                    estimatedBandwidthBps,
                    cachedDurationMillis);
        } catch (PluginException e) {
            throw Converters.convertException(e);
        }
    }

    @Override
    public AdaptiveConfiguration applyConfiguration(AdaptiveConfiguration adaptiveConfiguration) throws Exception {
        final NativePlugin.AdaptivePlugin adaptivePlugin = nativePlugin.getAdaptivePlugin();
        // With no adaptive plugin, a default configuration is returned rather than the one passed
        // in.
        if (adaptivePlugin == null) {
            return new AdaptiveConfiguration();
        }

        try {
            // The configuration the native plugin returns, not the input, is converted back and
            // given to the caller.
            return Converters.toPluginConfiguration(
                adaptivePlugin.onConfiguration(Converters.toNativeAdaptiveConfiguration(adaptiveConfiguration)));
        }
        catch (PluginException e) {
            throw Converters.convertException(e);
        }
    }

    @Override
    public int estimateBandwidth(BandwidthSample[] bandwidthSamples, long totalBytesTransferred) throws Exception {
        final NativePlugin.AdaptivePlugin adaptivePlugin = nativePlugin.getAdaptivePlugin();
        // -1 is returned in place of a bandwidth estimate when no adaptive plugin exists.
        if (adaptivePlugin == null) {
            return -1;
        }

        try {
            // Each sample keeps only its size and elapsed time, while totalBytesTransferred goes
            // to the plugin as given. Because conversion sits inside the try here, a
            // PluginException raised during it is also translated.
            NativePlugin.AdaptivePlugin.BandwidthEstimationSample[] nativeSamples = new NativePlugin.AdaptivePlugin.BandwidthEstimationSample[bandwidthSamples.length];
            for (int i = 0; i < bandwidthSamples.length; i++) {
                nativeSamples[i] = Converters.toNativeBandwidthSample(bandwidthSamples[i]);
            }

            return adaptivePlugin.estimateBandwidth(
                nativeSamples,
                totalBytesTransferred);
        } catch (PluginException e) {
            throw Converters.convertException(e);
        }
    }

    @Override
    public Request processManifestRequest(Request request) throws Exception {
        final NativePlugin.NetworkPlugin networkPlugin = nativePlugin.getNetworkPlugin();
        // With no network plugin, the request passes through untouched.
        if (networkPlugin == null) {
            return request;
        }

        NativePlugin.NetworkPlugin.Request onManifestRequest = Converters.toNativeRequest(request);
        try {
            // The result is rebuilt from the request the native plugin returns, so it carries that
            // request's uri, headers and timeouts rather than the input's.
            return Converters.toPluginRequest(
                    networkPlugin.onManifestRequest(onManifestRequest));
        } catch (PluginException e) {
            throw Converters.convertException(e);
        }

    }

    @Override
    public void processManifestResponse(MediaSourceInfo mediaSourceInfo) throws Exception {
        final NativePlugin.NetworkPlugin networkPlugin = nativePlugin.getNetworkPlugin();
        if (networkPlugin == null) {
            return;
        }

        // The response passes the manifest's uri, originalUri, headers and edgeIP to the plugin.
        // Nothing comes back from the plugin, so any effect stays on the native side.
        NativePlugin.NetworkPlugin.Response response = Converters.toNativeResponse(mediaSourceInfo);
        try {
            networkPlugin.onManifestResponse(response);
        } catch (PluginException e) {
            throw Converters.convertException(e);
        }

    }

    @Override
    public Request processFragmentRequest(Request request, String mediaType) throws Exception {
        final NativePlugin.NetworkPlugin networkPlugin = nativePlugin.getNetworkPlugin();
        if (networkPlugin == null) {
            return request;
        }

        // Works like the manifest request path, with mediaType forwarded unchanged alongside the
        // converted request.
        NativePlugin.NetworkPlugin.Request nativeRequest = Converters.toNativeRequest(request);
        try {
            return Converters.toPluginRequest(
                    networkPlugin.onFragmentRequest(nativeRequest, mediaType));
        } catch (PluginException e) {
            throw Converters.convertException(e);
        }
    }

    @Override
    public void processFragmentResponse(MediaSourceInfo mediaSourceInfo, String mediaType) throws Exception {
        final NativePlugin.NetworkPlugin networkPlugin = nativePlugin.getNetworkPlugin();
        if (networkPlugin == null) {
            return;
        }

        NativePlugin.NetworkPlugin.Response response = Converters.toNativeResponse(mediaSourceInfo);
        try {
            networkPlugin.onFragmentResponse(response, mediaType);
        } catch (PluginException e) {
            throw Converters.convertException(e);
        }
    }

    @Override
    public void setDrmCallback(final DrmCallback callback) {
        // Without a DRM plugin the player's callback is never registered, so no key error or key
        // response will reach it.
        if (nativePlugin.getDrmPlugin() == null) {
            return;
        }
        // The anonymous native callback forwards each key error (requestId, code, message) and
        // each key response (requestId, bytes) to the player's callback unchanged.
        this.nativePlugin.getDrmPlugin().setCallback(new NativePlugin.DRMPlugin.Callback() {
            @Override
            public void onKeyError(int requestId, int code, String message) {
                callback.onKeyError(requestId, code, message);
            }

            @Override
            public void onKeyResponse(int requestId, byte[] response) {
                callback.onKeyResponse(requestId, response);
            }
        });
    }

    @Override
    public ContentProtection requireKeys(ContentProtection[] contentProtections) throws Exception {
        // A null result means either that there is no DRM plugin or that the plugin's
        // onKeyRequired returned null, since toPluginContentProtection passes null through.
        if (nativePlugin.getDrmPlugin() == null) {
            return null;
        }
        // Each entry keeps its uuid, psshData and customData, in the same order as the input
        // array.
        NativePlugin.DRMPlugin.ContentProtection[] nativeProtection = new NativePlugin.DRMPlugin.ContentProtection[contentProtections.length];
        for (int i = 0; i < contentProtections.length; i++) {
            nativeProtection[i] = Converters.toNativeContentProtection(contentProtections[i]);
        }

        try {
            return Converters.toPluginContentProtection(
                    this.nativePlugin.getDrmPlugin().onKeyRequired(nativeProtection));
        } catch (PluginException e) {
            throw Converters.convertException(e);
        }
    }

    @Override
    public void onKeyRequest2(int requestId, KeyRequest keyRequest, ContentProtection contentProtection) throws Exception {
        if (nativePlugin.getDrmPlugin() == null) {
            return;
        }
        MediaLog.d("TEST_NeoPlugin", "onKeyRequest keyRequest.requestUrl = " + keyRequest.url);
        NativePlugin.DRMPlugin.ContentProtection nativeProtection = Converters.toNativeContentProtection(contentProtection);
        // Both the key request (url and data) and the content protection are converted before the
        // try, so only the native onKeyRequest call has its PluginException translated.
        NativePlugin.DRMPlugin.KeyRequest nativeKeyRequest = Converters.toNativeKeyRequest(keyRequest);

        try {
            this.nativePlugin.getDrmPlugin().onKeyRequest(requestId, nativeKeyRequest, nativeProtection);
        } catch (PluginException e) {
            throw Converters.convertException(e);
        }
    }

    @Override
    public void onKeyResult2(int requestId, KeyResult keyResult) throws Exception {
        if (nativePlugin.getDrmPlugin() == null) {
            return;
        }
        // The converted result carries its own requestId field, which is passed alongside the
        // separate requestId argument.
        NativePlugin.DRMPlugin.KeyResult nativeKeyResult = Converters.toNativeKeyResult(keyResult);

        try {
            this.nativePlugin.getDrmPlugin().onKeyResult(requestId, nativeKeyResult);
        } catch (PluginException e) {
            throw Converters.convertException(e);
        }
    }

    @Override
    public QoeConfig processQoeConfiguration(QoeConfig qoeConfig) throws Exception {
        // With no QOE plugin, a new default QoeConfig is returned instead of the input.
        if (nativePlugin.getQOEPlugin() == null) {
            return new QoeConfig();
        }

        try {
            NativePlugin.QOEPlugin.QOEConfig nativeQoeConfig = Converters.toNativeQoeConfig(qoeConfig);
            this.nativePlugin.getQOEPlugin().onConfiguration(nativeQoeConfig);
            // The same native object handed to onConfiguration is read back afterwards. The result
            // therefore carries its interval and isDownloadOnly as they stand after the call; if
            // the plugin changes the interval during onConfiguration, the returned config shows
            // the new value.
            return Converters.toPluginQoeConfig(nativeQoeConfig);
        } catch (PluginException e) {
            throw Converters.convertException(e);
        }
    }

    @Override
    public void onQoeEvent(String eventName, Map<String, Object> attributes) throws Exception {
        if (nativePlugin.getQOEPlugin() == null) {
            return;
        }

        try {
            // The event name and the attribute map are passed through without conversion.
            this.nativePlugin.getQOEPlugin().onQOEEvent(eventName, attributes);
        } catch (PluginException e) {
            throw Converters.convertException(e);
        }
    }

    @Override
    public void requestScriptUpdate(Object pluginInfo) {
        // Any other type, including null, fails the instanceof test and is ignored without error.
        if (pluginInfo instanceof NativePlugin.PluginUpdateInfo) {
            nativePlugin.requestPluginScriptUpdate((NativePlugin.PluginUpdateInfo) pluginInfo);
        }
    }

    /**
     * Presents the native configuration as a PluginConfiguration by delegating key checks and
     * value lookups to it.
     */
    private static class ConfigurationAdapter implements PluginConfiguration {
        @NonNull
        final NativePlugin.Configuration configuration;

        public ConfigurationAdapter(NativePlugin.Configuration configuration) {
            this.configuration = configuration;
        }

        @Override
        public boolean hasSetting(String key) {
            return this.configuration.contains(key);
        }

        @Override
        public String getSetting(String key) {
            return this.configuration.get(key);
        }
    }

    /**
     * Stateless conversions between the player's Plugin types and the native plugin's types. Each
     * builds a new object, and most copy the fields one by one.
     */
    private static class Converters {

        /**
         * The message is always kept, and the cause is attached only when there is one. For
         * example, a PluginException wrapping an IOException becomes a Plugin.Exception whose
         * cause is that IOException.
         */
        private static Plugin.Exception convertException(PluginException e) {
            return (e.getCause() != null)
                    ? new Plugin.Exception(e.getMessage(), e.getCause())
                    : new Plugin.Exception(e.getMessage());
        }


        private static NativePlugin.AdaptivePlugin.AdaptiveStreamingConfiguration toNativeAdaptiveConfiguration(Plugin.AdaptiveConfiguration configuration) {
            return new NativePlugin.AdaptivePlugin.AdaptiveStreamingConfiguration();
        }

        private static Plugin.AdaptiveConfiguration toPluginConfiguration(NativePlugin.AdaptivePlugin.AdaptiveStreamingConfiguration configuration) {
            return new Plugin.AdaptiveConfiguration();
        }

        private static NativePlugin.AdaptivePlugin.Stream toNativeStream(Plugin.Stream stream) {
            NativePlugin.AdaptivePlugin.Stream nativeStream = new NativePlugin.AdaptivePlugin.Stream();
            nativeStream.streamId = stream.streamId;
            nativeStream.mediaType = stream.mediaType;
            return nativeStream;
        }

        private static NativePlugin.AdaptivePlugin.Representation toNativeRepresentation(Plugin.Representation representation) {
            NativePlugin.AdaptivePlugin.Representation nativeRepresentation = new NativePlugin.AdaptivePlugin.Representation();
            nativeRepresentation.bitrate = representation.bitrate;
            return nativeRepresentation;
        }

        private static NativePlugin.AdaptivePlugin.BandwidthEstimationSample toNativeBandwidthSample(Plugin.BandwidthSample bandwidthSample) {
            NativePlugin.AdaptivePlugin.BandwidthEstimationSample nativeSample = new NativePlugin.AdaptivePlugin.BandwidthEstimationSample();
            nativeSample.size = bandwidthSample.size;
            nativeSample.elapsedTime = bandwidthSample.elapsedTime;
            return nativeSample;
        }

        private static NativePlugin.NetworkPlugin.Request toNativeRequest(Request pluginRequest) {
            // Headers are copied into a new list in their original order, one native field per
            // entry. The uri and both timeouts in milliseconds are passed as they are.
            ArrayList<NativePlugin.NetworkPlugin.HeaderField> nativeHeaderFields = new ArrayList<>();
            for (Plugin.HeaderField headerField : pluginRequest.headers) {
                nativeHeaderFields.add(new NativePlugin.NetworkPlugin.HeaderField(headerField.name, headerField.value));
            }
            return new NativePlugin.NetworkPlugin.Request(pluginRequest.uri, nativeHeaderFields, pluginRequest.connectionTimeoutMs, pluginRequest.readTimeoutMs);
        }

        private static NativePlugin.NetworkPlugin.Response toNativeResponse(MediaSourceInfo mediaSourceInfo) {
            ArrayList<NativePlugin.NetworkPlugin.HeaderField> nativeHeaderFields = new ArrayList<>();
            for (Plugin.HeaderField headerField : mediaSourceInfo.headers) {
                nativeHeaderFields.add(new NativePlugin.NetworkPlugin.HeaderField(headerField.name, headerField.value));
            }
            // Besides the uri and headers, the response keeps the originalUri and edgeIP from the
            // media source info.
            return new NativePlugin.NetworkPlugin.Response(mediaSourceInfo.uri, mediaSourceInfo.originalUri, nativeHeaderFields, mediaSourceInfo.edgeIP);
        }

        private static Plugin.Request toPluginRequest(NativePlugin.NetworkPlugin.Request request) {
            ArrayList<Plugin.HeaderField> headerFields = new ArrayList<>();
            // Mirrors toNativeRequest: each header returned by the native plugin is copied into a
            // new player-side list, in order.
            for (NativePlugin.NetworkPlugin.HeaderField headerField : request.headers) {
                headerFields.add(new HeaderField(headerField.name, headerField.value));
            }

            return new Plugin.Request(request.uri, headerFields, request.connectionTimeoutMs, request.readTimeoutMs);
        }

        @Nullable
        private static Plugin.ContentProtection toPluginContentProtection(@Nullable NativePlugin.DRMPlugin.ContentProtection contentProtection) {
            // Null passes through as null, which lets requireKeys return null to its caller.
            return contentProtection != null
                    ? new ContentProtection(contentProtection.uuid, contentProtection.psshData, contentProtection.customData)
                    : null;
        }

        private static NativePlugin.DRMPlugin.ContentProtection toNativeContentProtection(Plugin.ContentProtection contentProtection) {
            // Used both for each element of the array in requireKeys and for the single protection
            // in onKeyRequest2.
            return new NativePlugin.DRMPlugin.ContentProtection(
                    contentProtection.uuid,
                    contentProtection.psshData,
                    contentProtection.customData);
        }

        private static NativePlugin.DRMPlugin.KeyRequest toNativeKeyRequest(Plugin.KeyRequest keyRequest) {
            return new NativePlugin.DRMPlugin.KeyRequest(
                    keyRequest.url,
                    keyRequest.data);
        }

        private static NativePlugin.DRMPlugin.KeyResult toNativeKeyResult(Plugin.KeyResult keyResult) {
            return new NativePlugin.DRMPlugin.KeyResult(
                    keyResult.requestId,
                    keyResult.status,
                    keyResult.data);
        }

        private static Plugin.QoeConfig toPluginQoeConfig(NativePlugin.QOEPlugin.QOEConfig nativeQoeConfig) {
            // Only interval and isDownloadOnly cross between the two QOE config types, in both
            // directions.
            return new QoeConfig(
                    nativeQoeConfig.interval,
                    nativeQoeConfig.isDownloadOnly);
        }

        private static NativePlugin.QOEPlugin.QOEConfig toNativeQoeConfig(Plugin.QoeConfig qoeConfig) {
            return new NativePlugin.QOEPlugin.QOEConfig(
                    qoeConfig.interval,
                    qoeConfig.isDownloadOnly);
        }
    }
}
