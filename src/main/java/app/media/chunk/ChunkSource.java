package app.media.chunk;

import app.media.event.ChunkEventListener;

import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;

import java.util.List;

/**
 * Contract between a chunked stream and whatever produces its chunks. The callbacks take
 * PlayReadyEventHandler, the type that all chunk classes here extend.
 */
public interface ChunkSource {

    public abstract void reset();

    public abstract void setEventListener(ChunkEventListener eventListener);

    public abstract int evaluateQueueSize(long positionUs, List<? extends BaseMediaChunk> queue);

    public abstract void updateSelectedTrack(long positionUs, long loadPositionUs, float bandwidthEstimate, List<? extends BaseMediaChunk> queue, ResponseCollector responseCollector);

    public abstract long getAdjustedSeekPositionUs(long positionUs, SeekParameters seekParameters);

    public abstract void onChunkLoadCompleted(PlayReadyEventHandler chunk);
    /**
     * The load in progress and the queued chunks are passed together, so an implementation can
     * weigh the load against what is already buffered.
     */
    public abstract boolean shouldCancelLoad(long playbackPositionUs, PlayReadyEventHandler loadingChunk, List<? extends BaseMediaChunk> queue);

    public abstract boolean onLoadError(PlayReadyEventHandler chunk, boolean cancelable, LoadErrorHandlingPolicy.LoadErrorInfo loadErrorInfo, LoadErrorHandlingPolicy loadErrorHandlingPolicy);

    public abstract void release();
}
