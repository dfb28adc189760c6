/*
 * Connects ExoPlayer's DataSpec to the plugin's fragment hooks. Before a load, applyToDataSpec
 * hands the plugin the uri and headers and rebuilds the DataSpec from what it returns. After a
 * load, notifyLoadFinished hands it the loaded uri, the requested uri and the response headers. A
 * null plugin or a Plugin.Exception leaves the request unchanged or the response unreported, and
 * the exception only logs a warning.
 */
package ini.dcm.mediaplayer.ibis.plugin;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSpec;

import ini.dcm.mediaplayer.ibis.MediaLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs a chunk's fragment request and response through the plugin's network hooks. The mode is
 * the chunk's track type, which names the media type the plugin sees.
 */
public final class PluginSupport {
    private static final String TAG = "Ibis.PluginSupport";

    private PluginSupport() {
    }

    private static String mediaType(int mode) {
        switch (mode) {
            case C.TRACK_TYPE_AUDIO:
                return "audio";
            case C.TRACK_TYPE_VIDEO:
                return "video";
            case C.TRACK_TYPE_TEXT:
                return "text";
            default:
                // Any other track type gets an empty media type.
                return "";
        }
    }

    /** The fragment request as the plugin rewrote it (uri and headers), or spec as it is. */
    public static DataSpec applyToDataSpec(DataSpec spec, @Nullable Plugin plugin, int mode) {
        if (plugin == null) {
            return spec;
        }
        List<Plugin.HeaderField> headers = new ArrayList<>();
        for (Map.Entry<String, String> header : spec.httpRequestHeaders.entrySet()) {
            headers.add(new Plugin.HeaderField(header.getKey(), header.getValue()));
        }
        try {
            Plugin.Request request = plugin.processFragmentRequest(
                    new Plugin.Request(spec.uri.toString(), headers, 0, 0), mediaType(mode));
            // Headers are rebuilt from the plugin's list, so any header it drops is removed, and
            // with a repeated name the last value wins.
            Map<String, String> requestHeaders = new HashMap<>();
            for (Plugin.HeaderField header : request.headers) {
                requestHeaders.put(header.name, header.value);
            }
            // buildUpon keeps every other DataSpec field, such as position, length and flags.
            return spec.buildUpon().setUri(Uri.parse(request.uri)).setHttpRequestHeaders(requestHeaders).build();
        } catch (Plugin.Exception e) {
            MediaLog.logWarning(TAG, "fragment request left as it is: " + e);
            return spec;
        }
    }

    /** Tells the plugin a fragment was loaded from uri (spec's uri before redirects). */
    public static void notifyLoadFinished(DataSpec spec, @Nullable Plugin plugin, int mode, long bytesLoaded,
                                          @Nullable Uri uri, Map<String, List<String>> responseHeaders) {
        if (plugin == null) {
            return;
        }
        List<Plugin.HeaderField> headers = new ArrayList<>();
        for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
            // A null key, which HttpURLConnection header maps use for the status line, is skipped
            // so each HeaderField has a name.
            if (header.getKey() != null) {
                for (String value : header.getValue()) {
                    headers.add(new Plugin.HeaderField(header.getKey(), value));
                }
            }
        }
        try {
            // The first uri is the loaded location and falls back to spec's uri when null; the
            // original uri is always spec's uri. edgeIP and info stay null.
            plugin.processFragmentResponse(new Plugin.MediaSourceInfo(uri != null ? uri.toString() : spec.uri.toString(),
                    spec.uri.toString(), headers, null, null), mediaType(mode));
        } catch (Plugin.Exception e) {
            MediaLog.logWarning(TAG, "fragment response not handed on (" + bytesLoaded + " bytes): " + e);
        }
    }
}
