/*
 * Exposes a Smooth Streaming manifest as a media period. Each stream element becomes one track
 * group, and each selected track becomes a ChunkSampleStream backed by a chunk source from the
 * factory. selectTracks builds or keeps those streams, and each change to the stream set rebuilds
 * a composite loader that answers the buffering and loading queries. prepare must run before
 * updateManifest or onContinueLoadingRequested, since both use the callback it stores. Seeks go to
 * every stream, while seek adjustment comes from the first stream whose primary track type is 2.
 */
package britefen;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.source.CompositeSequenceableLoaderFactory;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.SampleStream;
import com.google.android.exoplayer2.source.SequenceableLoader;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.LoaderErrorThrower;
import com.google.android.exoplayer2.upstream.TransferListener;

import ini.dcm.mediaplayer.ibis.QoEManager;
import ini.dcm.mediaplayer.ibis.plugin.Plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.android.exoplayer2.source.chunk.ChunkSampleStream;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;

import msdk41.OcspClient;

/**
 * Serves as the SequenceableLoader.Callback for every sample stream it creates, and passes their
 * load requests up to the period callback.
 */
final class SsMediaPeriod implements MediaPeriod, SequenceableLoader.Callback {
  private final SsUpdatableChunkSource.UpdatableChunkSourceFactory chunkSourceFactory;
  private final @Nullable TransferListener transferListener;
  private final LoaderErrorThrower loaderErrorThrower;
  private final DrmSessionManager drmSessionManager;
  private final DrmSessionEventListener.EventDispatcher drmEventDispatcher;
  private final LoadErrorHandlingPolicy loadErrorHandlingPolicy;
  private final MediaSourceEventListener.EventDispatcher eventDispatcher;
  private final Allocator allocator;
  private final CompositeSequenceableLoaderFactory compositeSequenceableLoaderFactory;
  /**
   * Handed unchanged to each chunk source created in selectTracks.
   */
  private final Map<String, List<String>> requestHeaders;
  private final Plugin plugin;
  private final QoEManager qoEManager;
  private final TrackGroupArray trackGroups;

  /**
   * Replaced on each refresh, so streams created later are built from the latest manifest.
   */
  private SsManifest manifest;
  /**
   * Holds only the streams kept or created by the last selectTracks call, and is empty before the
   * first one.
   */
  private ChunkSampleStream<SsUpdatableChunkSource>[] sampleStreams;
  /**
   * Rebuilt whenever sampleStreams is replaced, so it covers exactly the current streams.
   */
  private SequenceableLoader compositeSequenceableLoader;
  /**
   * Null until prepare and again after releasePeriod.
   */
  private @Nullable MediaPeriod.Callback callback;

  public SsMediaPeriod(SsManifest manifest,
                       SsUpdatableChunkSource.UpdatableChunkSourceFactory chunkSourceFactory,
                       @Nullable TransferListener mediaTransferListener,
                       CompositeSequenceableLoaderFactory compositeSequenceableLoaderFactory,
                       DrmSessionManager drmSessionManager,
                       DrmSessionEventListener.EventDispatcher drmEventDispatcher,
                       LoadErrorHandlingPolicy loadErrorHandlingPolicy,
                       MediaSourceEventListener.EventDispatcher eventDispatcher,
                       LoaderErrorThrower manifestLoaderErrorThrower,
                       Allocator allocator, Map<String, List<String>> requestHeaders,
                       Plugin plugin, QoEManager qoEManager) {
    this.manifest = manifest;
    this.chunkSourceFactory = chunkSourceFactory;
    this.transferListener = mediaTransferListener;
    this.loaderErrorThrower = manifestLoaderErrorThrower;
    this.drmSessionManager = drmSessionManager;
    this.drmEventDispatcher = drmEventDispatcher;
    this.loadErrorHandlingPolicy = loadErrorHandlingPolicy;
    this.eventDispatcher = eventDispatcher;
    this.allocator = allocator;
    this.compositeSequenceableLoaderFactory = compositeSequenceableLoaderFactory;
    this.requestHeaders = requestHeaders;
    this.plugin = plugin;
    this.qoEManager = qoEManager;

    // The group id is the element index, so group i always matches manifest.streamElements[i].
    TrackGroup[] trackGroups = new TrackGroup[manifest.streamElements.length];
    // Two elements, such as video then audio, give groups with ids "0" and "1", matching
    // streamElements[0] and [1].
    for (int i = 0; i < trackGroups.length; i++) {
      Format[] manifestFormats = manifest.streamElements[i].formats;
      Format[] exposedFormats = new Format[manifestFormats.length];
      for (int j = 0; j < manifestFormats.length; j++) {
        Format manifestFormat = manifestFormats[j];
        // Only the exposed copies carry the crypto type from drmSessionManager; chunk sources
        // still read the manifest's own formats.
        exposedFormats[j] = manifestFormat.copyWithCryptoType(drmSessionManager.getCryptoType(manifestFormat));
      }
      trackGroups[i] = new TrackGroup(Integer.toString(i), exposedFormats);
    }
    this.trackGroups = new TrackGroupArray(trackGroups);
    // Starts with an empty stream array so the composite loader can answer queries before any
    // tracks are selected.
    sampleStreams = newSampleStreamArray(0);
    compositeSequenceableLoader =
        compositeSequenceableLoaderFactory.createCompositeSequenceableLoader(sampleStreams);
  }

  /**
   * The period's manifest is set first, then every live chunk source recomputes its segment offset
   * against the new one.
   */
  public void updateManifest(SsManifest newManifest) {
    this.manifest = newManifest;
    for (ChunkSampleStream<SsUpdatableChunkSource> sampleStream : sampleStreams) {
      sampleStream.getChunkSource().updateManifest(newManifest);
    }
    // Asks for more loading, because the refreshed manifest may list chunks that were not there
    // before.
    callback.onContinueLoadingRequested(this);
  }

  public void releasePeriod() {
    for (ChunkSampleStream<SsUpdatableChunkSource> sampleStream : sampleStreams) {
      // Passes no release callback, so nothing is notified once each stream finishes releasing.
      sampleStream.release(null);
    }
    // After this, updateManifest and onContinueLoadingRequested would dereference null.
    callback = null;
  }

  // MediaPeriod implementation.

  @Override
  public void prepare(MediaPeriod.Callback callback, long positionUs) {
    this.callback = callback;
    // Reports prepared at once, since the manifest is already loaded and the track groups were
    // built in the constructor.
    callback.onPrepared(this);
  }

  @Override
  public void maybeThrowPrepareError() throws java.io.IOException {
    // Only manifest loading errors are surfaced at this stage.
    loaderErrorThrower.maybeThrowError();
  }

  @Override
  public TrackGroupArray getTrackGroups() {
    return trackGroups;
  }

  @Override
  public long selectTracks(ExoTrackSelection[] selections, boolean[] mayRetainStreamFlags,
                               SampleStream[] streams, boolean[] streamResetFlags, long positionUs) {
    ArrayList<ChunkSampleStream<SsUpdatableChunkSource>> newStreams = new ArrayList<>();
    for (int i = 0; i < selections.length; i++) {
      // An existing stream is either released or kept with its new selection; nothing else is done
      // to it.
      if (streams[i] != null) {
        @SuppressWarnings("unchecked")
        ChunkSampleStream<SsUpdatableChunkSource> stream =
            (ChunkSampleStream<SsUpdatableChunkSource>) streams[i];
        // A stream is dropped when its slot has no selection any more, or when the caller does not
        // allow it to be retained.
        if (selections[i] == null || !mayRetainStreamFlags[i]) {
          stream.release(null);
          streams[i] = null;
        } else {
          // A kept stream keeps its chunk source and only swaps in the new selection.
          stream.getChunkSource().setTrackSelection(selections[i]);
          newStreams.add(stream);
        }
      }
      // Checked after the release above, so a slot whose stream was just dropped but which still
      // has a selection gets a fresh stream in the same pass.
      if (streams[i] == null && selections[i] != null) {
        // The group index equals the stream element index, because groups were built in element
        // order.
        int trackGroupIndex = trackGroups.indexOf(selections[i].getTrackGroup());
        // The element's type serves as the track type and later as the stream's primary track type,
        // which decides which stream adjusts seeks.
        int trackType = manifest.streamElements[trackGroupIndex].type;
        SsChunkSource chunkSource = chunkSourceFactory
                .createChunkSource(loaderErrorThrower, manifest, trackGroupIndex, trackType, selections[i], transferListener, this.requestHeaders);
        // Created with no embedded tracks and begins loading from positionUs.
        ChunkSampleStream<SsUpdatableChunkSource> stream =
            new ChunkSampleStream<>(manifest.streamElements[trackGroupIndex].type, null, null,
                chunkSource, this, allocator, positionUs, drmSessionManager,
                drmEventDispatcher, loadErrorHandlingPolicy, eventDispatcher);
        newStreams.add(stream);
        streams[i] = stream;
        // Only newly created streams are flagged as reset; kept streams are left as they were.
        streamResetFlags[i] = true;
      }
    }

    // Streams that were released are absent from newStreams, so they drop out of both the array
    // and the composite loader.
    sampleStreams = newSampleStreamArray(newStreams.size());
    newStreams.toArray(sampleStreams);
    compositeSequenceableLoader =
        compositeSequenceableLoaderFactory.createCompositeSequenceableLoader(sampleStreams);
    // The requested position is returned unchanged; no adjustment is made on selection.
    return positionUs;
  }

  @Override
  public void discardBuffer(long positionUs, boolean toKeyframe) {
    for (ChunkSampleStream<SsUpdatableChunkSource> sampleStream : sampleStreams) {
      sampleStream.discardBuffer(positionUs, toKeyframe);
    }
  }

  /**
   * Ignores toKeyframe, seeks every stream, and returns the position unchanged.
   */
  public long a(long positionUs, boolean toKeyframe) {
    seekToUs(positionUs);
    return positionUs;
  }

  @Override
  public long seekToUs(long positionUs) {
    // Each stream seeks on its own, and the requested position is returned as is.
    for (ChunkSampleStream<SsUpdatableChunkSource> sampleStream : sampleStreams) {
      sampleStream.seekToUs(positionUs);
    }
    return positionUs;
  }

  @Override
  public long getAdjustedSeekPositionUs(long positionUs, SeekParameters seekParameters) {
    // With no stream of primary type 2, for example an audio-only selection, the position is
    // returned unadjusted.
    for (ChunkSampleStream<SsUpdatableChunkSource> sampleStream : sampleStreams) {
      // Track type 2 is video.
      if (sampleStream.primaryTrackType == 2) {
        return sampleStream.getAdjustedSeekPositionUs(positionUs, seekParameters);
      }
    }
    return positionUs;
  }

  @Override
  public long getBufferedPositionUs() {
    return compositeSequenceableLoader.getBufferedPositionUs();
  }

  @Override
  public long getNextLoadPositionUs() {
    return compositeSequenceableLoader.getNextLoadPositionUs();
  }

  @Override
  public boolean continueLoading(long positionUs) {
    return compositeSequenceableLoader.continueLoading(positionUs);
  }

  /**
   * Returns the same value as getNextLoadPositionUs.
   */
  public long a() {
    return compositeSequenceableLoader.getNextLoadPositionUs();
  }

  @Override
  public void reevaluateBuffer(long positionUs) {
    compositeSequenceableLoader.reevaluateBuffer(positionUs);
  }

  /**
   * Returns a zero-filled array with one entry per track group; three groups give {0, 0, 0}.
   */
  public int[] h() {
    return new int[trackGroups.length];
  }

  @Override
  public long readDiscontinuity() {
    // Never reports a discontinuity.
    return C.TIME_UNSET;
  }

  /**
   * Swaps a new selection into each retained stream through replaceTrackSelection, which rebuilds
   * that source's extractors; slots with no stream, no selection or no retain flag are left as
   * they are, and the result is always true.
   */
  public boolean a(OcspClient[] selections, boolean[] mayRetainStreamFlags, SampleStream[] streams, long positionUs) {
    for (int i = 0; i < selections.length; i++) {
      SampleStream stream = streams[i];
      if (stream != null) {
        OcspClient selection = selections[i];
        if (selection != null && mayRetainStreamFlags[i]) {
          ((ChunkSampleStream<SsUpdatableChunkSource>) stream).getChunkSource().replaceTrackSelection(selection);
        }
      }
    }
    return true;
  }

  @Override
  public boolean isLoading() {
    return compositeSequenceableLoader.isLoading();
  }

  @Override
  public void onContinueLoadingRequested(SequenceableLoader sequenceableLoader) {
    // Throws if the period was never prepared or has been released, because callback is null then.
    callback.onContinueLoadingRequested(this);
  }

  // Private methods.

  @SuppressWarnings("unchecked")
  private ChunkSampleStream<SsUpdatableChunkSource>[] newSampleStreamArray(int count) {
    // Java cannot create a generic array, so a raw array is made and cast.
    return new ChunkSampleStream[count];
  }
}
