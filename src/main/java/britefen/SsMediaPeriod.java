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

import app.media.chunk.ChunkSampleStream;

import msdk41.OcspClient;

/**
 * Exposes one track group per stream element of the manifest, with one chunk sample stream per
 * active selection.
 */
final class SsMediaPeriod implements MediaPeriod, SequenceableLoader.Callback {
  private final SsUpdatableChunkSource.UpdatableChunkSourceFactory chunkSourceFactory;
  private final @Nullable TransferListener transferListener;
  private final LoaderErrorThrower loaderErrorThrower;
  private final DrmSessionManager drmSessionManager;
  private final DrmSessionEventListener.EventDispatcher drmSessionManagerProvider;
  private final LoadErrorHandlingPolicy loadErrorHandlingPolicy;
  private final MediaSourceEventListener.EventDispatcher eventDispatcher;
  private final Allocator allocator;
  private final CompositeSequenceableLoaderFactory compositeSequenceableLoaderFactory;
  private final Map<String, List<String>> requestHeaders;
  private final Plugin plugin;
  private final QoEManager qoEManager;
  private final TrackGroupArray trackGroups;

  private SsManifest manifest;
  private ChunkSampleStream<SsUpdatableChunkSource>[] sampleStreams;
  private SequenceableLoader compositeSequenceableLoader;
  private @Nullable MediaPeriod.Callback callback;

  public SsMediaPeriod(SsManifest manifest,
                       SsUpdatableChunkSource.UpdatableChunkSourceFactory chunkSourceFactory,
                       @Nullable TransferListener mediaTransferListener,
                       CompositeSequenceableLoaderFactory compositeSequenceableLoaderFactory,
                       DrmSessionManager drmSessionManager,
                       DrmSessionEventListener.EventDispatcher drmSessionManagerProvider,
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
    this.drmSessionManagerProvider = drmSessionManagerProvider;
    this.loadErrorHandlingPolicy = loadErrorHandlingPolicy;
    this.eventDispatcher = eventDispatcher;
    this.allocator = allocator;
    this.compositeSequenceableLoaderFactory = compositeSequenceableLoaderFactory;
    this.requestHeaders = requestHeaders;
    this.plugin = plugin;
    this.qoEManager = qoEManager;

    // The group id is the element index, so group i always matches manifest.f[i].
    TrackGroup[] trackGroups = new TrackGroup[manifest.f.length];
    for (int i = 0; i < trackGroups.length; i++) {
      Format[] manifestFormats = manifest.f[i].j;
      Format[] exposedFormats = new Format[manifestFormats.length];
      for (int j = 0; j < manifestFormats.length; j++) {
        Format manifestFormat = manifestFormats[j];
        exposedFormats[j] = manifestFormat.b(drmSessionManager.a(manifestFormat));
      }
      trackGroups[i] = new TrackGroup(Integer.toString(i), exposedFormats);
    }
    this.trackGroups = new TrackGroupArray(trackGroups);
    // Starts with no streams until a selection arrives, so the composite loader wraps an empty
    // array.
    sampleStreams = selectStreamSourceList(0);
    compositeSequenceableLoader =
        compositeSequenceableLoaderFactory.a(sampleStreams);
  }

  /**
   * The manifest must be replaced before chunk sources see it, so streams created afterwards use
   * the same manifest. callback is dereferenced, so this may run only after preparation and before
   * releasePeriod.
   */
  public void updateManifest(SsManifest newManifest) {
    this.manifest = newManifest;
    for (ChunkSampleStream<SsUpdatableChunkSource> sampleStream : sampleStreams) {
      sampleStream.getChunkSource().updateManifest(newManifest);
    }
    callback.a(this);
  }

  public void releasePeriod() {
    for (ChunkSampleStream<SsUpdatableChunkSource> sampleStream : sampleStreams) {
      sampleStream.release(null);
    }
    // After this, updateManifest and a(SequenceableLoader) would dereference null.
    callback = null;
  }

  // MediaPeriod implementation.

  @Override
  public void a(MediaPeriod.Callback callback, long positionUs) {
    this.callback = callback;
    callback.a(this);
  }

  @Override
  public void g() {
    loaderErrorThrower.a();
  }

  @Override
  public TrackGroupArray e() {
    return trackGroups;
  }

  /**
   * Streams are kept only when their slot still has a selection and may be retained. Cleared slots
   * are refilled in the same pass, and only new streams get a reset flag.
   */
  @Override
  public long a(OcspClient[] selections, boolean[] mayRetainStreamFlags,
                               SampleStream[] streams, boolean[] streamResetFlags, long positionUs) {
    ArrayList<ChunkSampleStream<SsUpdatableChunkSource>> newStreams = new ArrayList<>();
    for (int i = 0; i < selections.length; i++) {
      if (streams[i] != null) {
        @SuppressWarnings("unchecked")
        ChunkSampleStream<SsUpdatableChunkSource> stream =
            (ChunkSampleStream<SsUpdatableChunkSource>) streams[i];
        if (selections[i] == null || !mayRetainStreamFlags[i]) {
          stream.release(null);
          streams[i] = null;
        } else {
          stream.getChunkSource().setTrackSelection(selections[i]);
          newStreams.add(stream);
        }
      }
      if (streams[i] == null && selections[i] != null) {
        int trackGroupIndex = trackGroups.a(selections[i].getTrackGroup());
        SsUpdatableChunkSource.UpdatableChunkSourceFactory chunkSourceFactory = this.chunkSourceFactory;
        LoaderErrorThrower loaderErrorThrower = this.loaderErrorThrower;
        SsManifest manifest = this.manifest;
        // The element's a serves as the track type and later as the stream's primary track type,
        // which decides which stream adjusts seeks.
        int trackType = manifest.f[trackGroupIndex].a;
        SsChunkSource chunkSource = chunkSourceFactory
                .createChunkSource(loaderErrorThrower, manifest, trackGroupIndex, trackType, selections[i], transferListener, this.requestHeaders);
        ChunkSampleStream<SsUpdatableChunkSource> stream =
            new ChunkSampleStream<>(manifest.f[trackGroupIndex].a, null, null,
                chunkSource, this, allocator, positionUs, drmSessionManager,
                drmSessionManagerProvider, loadErrorHandlingPolicy, eventDispatcher, this.plugin, this.qoEManager, trackGroupIndex);
        newStreams.add(stream);
        streams[i] = stream;
        streamResetFlags[i] = true;
      }
    }

    // Rebuilt from the kept and new streams, so the composite loader must be rebuilt with it.
    sampleStreams = selectStreamSourceList(newStreams.size());
    newStreams.toArray(sampleStreams);
    compositeSequenceableLoader =
        compositeSequenceableLoaderFactory.a(sampleStreams);
    // The position is returned unchanged; no adjustment is made here.
    return positionUs;
  }

  @Override
  public void a(long positionUs, boolean toKeyframe, float playbackSpeed) {
    for (ChunkSampleStream<SsUpdatableChunkSource> sampleStream : sampleStreams) {
      sampleStream.discardBuffer(positionUs, toKeyframe, playbackSpeed);
    }
  }

  @Override
  public long a(long positionUs, boolean toKeyframe) {
    // Seeking here always passes false for mediaTrackOnly.
    a(positionUs, toKeyframe, false);
    return positionUs;
  }

  @Override
  public long a(long positionUs, boolean toKeyframe, boolean mediaTrackOnly) {
    for (ChunkSampleStream<SsUpdatableChunkSource> sampleStream : sampleStreams) {
      sampleStream.seekToUs(positionUs, toKeyframe, mediaTrackOnly);
    }
    return positionUs;
  }

  @Override
  public long a(long positionUs, SeekParameters seekParameters) {
    // The first type 2 stream decides. Without one, the position is returned unchanged.
    for (ChunkSampleStream<SsUpdatableChunkSource> sampleStream : sampleStreams) {
      // Track type 2 is video.
      if (sampleStream.primaryTrackType == 2) {
        return sampleStream.getAdjustedSeekPositionUs(positionUs, seekParameters);
      }
    }
    return positionUs;
  }

  @Override
  public long b(C.Direction direction) {
    return compositeSequenceableLoader.b(direction);
  }

  @Override
  public long c() {
    return compositeSequenceableLoader.c();
  }

  @Override
  public boolean a(long positionUs, float playbackSpeed) {
    return compositeSequenceableLoader.a(positionUs, playbackSpeed);
  }

  @Override
  public long a(C.Direction direction) {
    return compositeSequenceableLoader.a(direction);
  }

  @Override
  public void a(long positionUs) {
    compositeSequenceableLoader.a(positionUs);
  }

  @Override
  public int[] h() {
    return new int[trackGroups.a];
  }

  @Override
  public long i() {
    return -9223372036854775807L;
  }

  /**
   * Updates retained streams in place. Slots without a stream or selection are skipped, and the
   * result is always true.
   */
  @Override
  public boolean a(OcspClient[] selections, boolean[] mayRetainStreamFlags, SampleStream[] streams, long positionUs) {
    for (int i = 0; i < selections.length; i++) {
      SampleStream stream = streams[i];
      if (stream != null) {
        OcspClient selection = selections[i];
        if (selection != null && mayRetainStreamFlags[i]) {
          stream.a(selection, positionUs);
        }
      }
    }
    return true;
  }

  @Override
  public boolean b() {
    return compositeSequenceableLoader.b();
  }

  @Override
  public void a(SequenceableLoader sequenceableLoader) {
    // Requires a callback from preparation; after releasePeriod this dereferences null.
    callback.a(this);
  }

  // Private methods.

  @SuppressWarnings("unchecked")
  private ChunkSampleStream<SsUpdatableChunkSource>[] selectStreamSourceList(int count) {
    return new ChunkSampleStream[count];
  }
}
