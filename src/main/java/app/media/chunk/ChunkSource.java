package app.media.chunk;

import app.media.event.ChunkEventListener;

import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.source.chunk.Chunk;
import com.google.android.exoplayer2.source.chunk.ChunkHolder;
import com.google.android.exoplayer2.source.chunk.MediaChunk;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;

import java.util.List;

/**
 * Contract between a chunked stream and whatever produces its chunks: ExoPlayer's ChunkSource, which
 * ChunkSampleStream drives, with the modified ExoPlayer's reset, event listener and track-selection
 * replacement. The callbacks take Chunk, the type that all chunk classes here extend.
 */
public interface ChunkSource extends com.google.android.exoplayer2.source.chunk.ChunkSource {

    public default void reset() {}

    public default void setEventListener(ChunkEventListener eventListener) {}

    public abstract int getPreferredQueueSize(long positionUs, List<? extends MediaChunk> queue);

    public abstract void getNextChunk(long positionUs, long loadPositionUs, List<? extends MediaChunk> queue, ChunkHolder responseCollector);

    public abstract long getAdjustedSeekPositionUs(long positionUs, SeekParameters seekParameters);

    public abstract void onChunkLoadCompleted(Chunk chunk);
    /**
     * The load in progress and the queued chunks are passed together, so an implementation can
     * weigh the load against what is already buffered.
     */
    public abstract boolean shouldCancelLoad(long playbackPositionUs, Chunk loadingChunk, List<? extends MediaChunk> queue);

    public abstract boolean onChunkLoadError(Chunk chunk, boolean cancelable, LoadErrorHandlingPolicy.LoadErrorInfo loadErrorInfo, LoadErrorHandlingPolicy loadErrorHandlingPolicy);

    public abstract void release();

    public abstract void replaceTrackSelection(msdk41.OcspClient newTrackSelection);
}
