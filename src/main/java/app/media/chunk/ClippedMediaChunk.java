package app.media.chunk;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.chunk.BaseMediaChunk;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.util.List;
import java.util.Map;

/**
 * The media chunk the project's clipped chunks extend: ExoPlayer's BaseMediaChunk, which
 * ChunkSampleStream queues, with the modified ExoPlayer's hook that load() calls once the data
 * source is open (as in {@link Chunk}).
 */
public abstract class ClippedMediaChunk extends BaseMediaChunk {

    public ClippedMediaChunk(
            DataSource dataSource,
            DataSpec dataSpec,
            Format trackFormat,
            int trackSelectionReason,
            @Nullable Object trackSelectionData,
            long startTimeUs,
            long endTimeUs,
            long clippedStartTimeUs,
            long clippedEndTimeUs,
            long chunkIndex) {
        super(dataSource, dataSpec, trackFormat, trackSelectionReason, trackSelectionData, startTimeUs,
                endTimeUs, clippedStartTimeUs, clippedEndTimeUs, chunkIndex);
    }

    /** Called with the opened uri and its response headers; nothing here overrides it. */
    protected void onDataSourceOpened(@Nullable Uri uri, Map<String, List<String>> responseHeaders) {}
}
