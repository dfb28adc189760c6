package app.media.chunk;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.util.List;
import java.util.Map;

/**
 * The chunk the project's non-media chunks extend: ExoPlayer's Chunk with the modified ExoPlayer's
 * hook that a chunk's load() calls once its data source is open.
 */
public abstract class Chunk extends com.google.android.exoplayer2.source.chunk.Chunk {

    public Chunk(
            DataSource dataSource,
            DataSpec dataSpec,
            int type,
            Format trackFormat,
            int trackSelectionReason,
            @Nullable Object trackSelectionData,
            long startTimeUs,
            long endTimeUs) {
        super(dataSource, dataSpec, type, trackFormat, trackSelectionReason, trackSelectionData,
                startTimeUs, endTimeUs);
    }

    /** Called with the opened uri and its response headers; nothing here overrides it. */
    protected void onDataSourceOpened(@Nullable Uri uri, Map<String, List<String>> responseHeaders) {}
}
