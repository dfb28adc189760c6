/*
 * Builds the player's source on the handler's thread: buildMediaSource posts one task that
 * flattens the headers, passes them with the URI to the plugin, infers the MIME type from the URI
 * the plugin returns and hands everything to the callback. The cancelled flag is the only state
 * shared between cancel() and that task.
 */
package ini.dcm.mediaplayer.ibis;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.Util;

import ini.dcm.mediaplayer.ibis.plugin.Plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Works out what the player's source is: the plugin's network hook may rewrite the manifest
 * request first, then the (rewritten) URI names the container type. The result goes to the
 * callback on the handler's thread, unless cancel() came first.
 */
public class DefaultMediaSourceBuilder implements IbisPlayer.MediaSourceBuilder {
    private static final String TAG = "Ibis.MediaSourceBuilder";

    private final String uri;
    private final Map<String, List<String>> headers;
    private final Callback callback;
    private final Handler handler;
    @Nullable private final Plugin plugin;
    /**
     * Volatile because cancel() can run on a thread other than the handler's.
     */
    private volatile boolean cancelled;

    public DefaultMediaSourceBuilder(Context context, String uri, @Nullable Map<String, List<String>> headers,
                                     Callback callback, Handler handler, @Nullable Plugin plugin) {
        this.uri = uri;
        // An empty map stands for no headers, so the task's loop needs no null check.
        this.headers = headers != null ? headers : Collections.<String, List<String>>emptyMap();
        this.callback = callback;
        this.handler = handler;
        this.plugin = plugin;
    }

    @Override
    public void buildMediaSource(IbisPlayer player, DataSource.Factory factory) {
        // Cleared on every build, so a cancel() that came before this call is forgotten.
        cancelled = false;
        handler.post(() -> {
            // Checked once when the task starts; a cancel() after this point no longer stops the
            // callback.
            if (cancelled) {
                return;
            }
            // Each value becomes its own field: a header with values a and b yields two
            // HeaderFields of the same name.
            List<Plugin.HeaderField> fields = new ArrayList<>();
            for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                for (String value : header.getValue()) {
                    fields.add(new Plugin.HeaderField(header.getKey(), value));
                }
            }
            String target = uri;
            if (plugin != null) {
                try {
                    target = plugin.processManifestRequest(new Plugin.Request(uri, fields, 0, 0)).uri;
                } catch (Plugin.Exception e) {
                    // On a plugin failure target keeps the original URI, so the build still
                    // completes.
                    MediaLog.logWarning(TAG, "manifest request left as it is: " + e);
                }
            }
            Uri source = Uri.parse(target);
            // The info carries both the rewritten target and the original URI, with the same
            // flattened header fields.
            callback.onMediaSourceBuildDone(mimeType(source), source,
                    new Plugin.MediaSourceInfo(target, uri, fields, null, null));
        });
    }

    /** The container's MIME type, "" for a progressive file. */
    private static String mimeType(Uri uri) {
        // ExoPlayer infers the type from the URI's path; for example, a path ending in .m3u8 gives
        // HLS and .mpd gives DASH, while any other ending counts as progressive.
        switch (Util.inferContentType(uri)) {
            case C.CONTENT_TYPE_DASH:
                return "application/dash+xml";
            case C.CONTENT_TYPE_HLS:
                return "application/vnd.apple.mpegurl";
            case C.CONTENT_TYPE_SS:
                return "application/vnd.ms-sstr+xml";
            default:
                return "";
        }
    }

    @Override
    public void cancel() {
        cancelled = true;
    }
}
