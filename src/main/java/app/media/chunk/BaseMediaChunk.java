package app.media.chunk;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

/** An abstract base class for media {@link Chunk}s that carry a chunk index. */
public abstract class BaseMediaChunk extends Chunk {

    /** The chunk index. */
    public final long chunkIndex;

    /**
     * @param dataSource The source from which the data should be loaded.
     * @param dataSpec Defines the data to load from {@code dataSource}.
     * @param trackFormat See {@link #trackFormat}.
     * @param trackSelectionReason The reason for selecting the track.
     * @param trackSelectionData Optional data associated with the track selection.
     * @param startTimeUs The start time of the media contained by the chunk, in microseconds.
     * @param endTimeUs The end time of the media contained by the chunk, in microseconds.
     * @param chunkIndex The index of the chunk.
     */
    public BaseMediaChunk(
            DataSource dataSource,
            DataSpec dataSpec,
            Format trackFormat,
            int trackSelectionReason,
            @Nullable Object trackSelectionData,
            long startTimeUs,
            long endTimeUs,
            long chunkIndex) {
        // Media chunks always pass track type 1 to the base class.
        super(
                dataSource,
                dataSpec,
                1,
                trackFormat,
                trackSelectionReason,
                trackSelectionData,
                startTimeUs,
                endTimeUs);
        com.google.android.exoplayer2.util.Assertions.checkNotNull(trackFormat);
        this.chunkIndex = chunkIndex;
    }

    /** Returns the index of the next chunk to follow this one, or -1 if the index is unset. */
    public long getNextChunkIndex() {
        // -1 means unset and is passed through as -1. Otherwise the next index is one higher, so 7
        // gives 8. ContainerMediaChunk overrides this with its own step.
        return chunkIndex != -1L ? (chunkIndex + 1) : -1L;
    }

    /** Returns whether the chunk has been fully loaded. */
    public abstract boolean isLoadCompleted();
}
