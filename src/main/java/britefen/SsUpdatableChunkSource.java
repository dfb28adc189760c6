package britefen;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest;
import com.google.android.exoplayer2.upstream.LoaderErrorThrower;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.util.Map;

import app.media.chunk.ChunkSource;

import com.google.android.exoplayer2.trackselection.ExoTrackSelection;

/**
 * A chunk source that SsMediaPeriod keeps current as the manifest is refreshed and as track
 * selections change.
 * It is stock ExoPlayer's SsChunkSource too, so stock SsMediaSource drives it.
 */
public interface SsUpdatableChunkSource extends ChunkSource,
        com.google.android.exoplayer2.source.smoothstreaming.SsChunkSource {

    interface UpdatableChunkSourceFactory {

        SsChunkSource createChunkSource(LoaderErrorThrower manifestLoaderErrorThrower,
                                        SsManifest manifest, int elementIndex, int trackType, ExoTrackSelection trackSelection,
                                        @Nullable TransferListener mediaTransferListener, Map requestHeaders);
    }

    /**
     * Called by SsMediaPeriod for each refreshed manifest, on every stream it holds.
     */
    void updateManifest(SsManifest newManifest);
    void setTrackSelection(ExoTrackSelection trackSelection);

    /** Stock SsMediaPeriod's name for setTrackSelection. */
    @Override
    default void updateTrackSelection(ExoTrackSelection trackSelection) {
        setTrackSelection(trackSelection);
    }
}
