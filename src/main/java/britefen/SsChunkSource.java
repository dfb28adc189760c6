package britefen;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.extractor.mp4.FragmentedMp4Extractor;
import com.google.android.exoplayer2.extractor.mp4.Track;
import com.google.android.exoplayer2.extractor.mp4.TrackEncryptionBox;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.LoaderErrorThrower;
import com.google.android.exoplayer2.upstream.TransferListener;

import ini.dcm.mediaplayer.ibis.plugin.Plugin;

import java.util.List;
import java.util.Map;

import app.media.chunk.BaseMediaChunk;
import app.media.chunk.BaseMediaChunkIterator;
import app.media.chunk.BundledChunkExtractor;
import app.media.chunk.Chunk;
import app.media.chunk.ChunkExtractor;
import app.media.chunk.ChunkIterator;
import app.media.chunk.ContainerMediaChunk;
import app.media.chunk.ResponseCollector;

import msdk41.OcspClient;
import msdk41.TrackSelectionUtil;

/**
 * Serves one stream element of a manifest. Chunk indices handed out stay valid across manifest
 * refreshes because segmentIndexOffset is added to each local index.
 */
public final class SsChunkSource implements SsUpdatableChunkSource {

  public static final class SsChunkSourceFactory implements SsUpdatableChunkSource.UpdatableChunkSourceFactory {

    private final DataSource.Factory allocatorFactory;
    private final Plugin plugin;
    public SsChunkSourceFactory(DataSource.Factory allocatorFactory, Plugin plugin) {
      this.allocatorFactory = allocatorFactory;
      this.plugin = plugin;
    }

    @Override
    public SsChunkSource createChunkSource(LoaderErrorThrower loaderErrorThrower, SsManifest manifest,
        int elementIndex, int trackType, OcspClient trackSelection, @Nullable TransferListener transferListener, Map requestHeaders) {
      // Each chunk source gets its own data source. The transfer listener is attached only when
      // one was given.
      DataSource mediaDataSource = allocatorFactory.a();
      if (transferListener != null) {
        mediaDataSource.a(transferListener);
      }
      return new SsChunkSource(loaderErrorThrower, manifest, elementIndex, trackSelection,
          mediaDataSource, requestHeaders, trackType, this.plugin);
    }
  }

  /**
   * Iterates over chunk indices from chunkIndex up to k - 1 of the element, so the int casts below
   * stay in range.
   */
  private static final class StreamSegmentChunk extends BaseMediaChunkIterator {

    private final SsManifest.StreamElement streamElement;

    public StreamSegmentChunk(SsManifest.StreamElement streamElement, int chunkIndex) {
      super(chunkIndex, streamElement.k - 1);
      this.streamElement = streamElement;
    }

    @Override
    public long getChunkEndTimeUs() {
      // Goes through getChunkStartTimeUs, so the bounds check there covers this method too.
      return getChunkStartTimeUs() + streamElement.a((int) getCurrentIndex());
    }

    @Override
    public long getChunkStartTimeUs() {
      // Must run before reading the element, so an exhausted iterator fails here rather than
      // indexing past k - 1.
      checkInBounds();
      long chunkIndex = getCurrentIndex();
      return streamElement.b((int) chunkIndex);
    }
  }

  @Nullable
  private BehindLiveWindowException behindLiveWindowException;
  private final LoaderErrorThrower loaderErrorThrower;
  private final int streamElementIndex;
  private ChunkExtractor[] chunks;

  private OcspClient trackSelection;
  private final int trackType;

  private SsManifest manifest;
  /**
   * Running total added to local indices to give the indices stored in chunks. It only grows.
   */
  private int segmentIndexOffset;
  private final DataSource allocator;

  private final Plugin plugin;

  private final Map<String, List<String>> requestHeaders;
  /**
   * True until the first chunk has been built. It is passed to the selection before being cleared.
   */
  private boolean firstChunkPending;

  public SsChunkSource(LoaderErrorThrower manifestLoaderErrorThrower, SsManifest manifest,
      int elementIndex, OcspClient trackSelection, DataSource allocator, Map<String, List<String>> requestHeaders, int trackType, Plugin plugin) {
    this.loaderErrorThrower = manifestLoaderErrorThrower;
    this.manifest = manifest;
    this.streamElementIndex = elementIndex;
    this.trackSelection = trackSelection;
    this.allocator = allocator;
    this.requestHeaders = requestHeaders;
    this.firstChunkPending = true;
    this.trackType = trackType;
    this.plugin = plugin;

    SsManifest.StreamElement streamElement = manifest.f[elementIndex];
    // One extractor per selected track, indexed by position in the selection, not by manifest
    // track index.
    chunks = new ChunkExtractor[trackSelection.length()];
    for (int i = 0; i < chunks.length; i++) {
      int manifestTrackIndex = trackSelection.getIndexInTrackGroup(i);
      Format format = streamElement.j[manifestTrackIndex];

      TrackEncryptionBox[] drmInitData = null;
      // Encryption boxes are looked up only for formats whose o is set. Otherwise the track gets
      // null.
      if (format.o != null) {
        drmInitData = com.google.android.exoplayer2.util.b_2.a(manifest.e).c;
      }
      // A length field of 4 is used only when the element's a is 2, which is the track type
      // SsMediaPeriod passes in.
      int nalUnitLengthFieldLength = streamElement.a == 2 ? 4 : 0;
      Track trackOutput = new Track(manifestTrackIndex, streamElement.a,
          streamElement.c, -9223372036854775807L, manifest.g,
          format, 0, drmInitData, nalUnitLengthFieldLength, null, null);
      FragmentedMp4Extractor extractor = new FragmentedMp4Extractor(4099,
          null, trackOutput);

      chunks[i] = new BundledChunkExtractor(extractor, streamElement.a, format);
    }
  }

  // SsUpdatableChunkSource implementation.

  @Override
  public void updateManifest(SsManifest newManifest) {
    SsManifest.StreamElement currentElement = manifest.f[streamElementIndex];
    int currentElementChunkCount = currentElement.k;
    SsManifest.StreamElement newElement = newManifest.f[streamElementIndex];
    // An empty side has no end or start time to compare, so the whole old count is treated as
    // consumed.
    if (currentElementChunkCount == 0 || newElement.k == 0) {
      // There's no overlap between the old and new elements because at least one is empty.
      segmentIndexOffset += currentElementChunkCount;
    } else {
      // Example: an old element with 10 chunks whose last starts at 18 s and lasts 2 s ends at 20
      // s. A new element starting at 20 s does not overlap, so the offset grows by 10, and a
      // queued next index of 10 becomes local index 0.
      long currentElementEndTimeUs = currentElement.b(currentElementChunkCount - 1)
          + currentElement.a(currentElementChunkCount - 1);
      long newElementStartTimeUs = newElement.b(0);
      if (currentElementEndTimeUs <= newElementStartTimeUs) {
        // There's no overlap between the old and new elements.
        segmentIndexOffset += currentElementChunkCount;
      } else {
        // The new element overlaps with the old one.
        segmentIndexOffset += currentElement.a(newElementStartTimeUs);
      }
    }
    // Swapped only after the offset is computed, because that computation reads the old element.
    manifest = newManifest;
  }

  @Override
  public void setTrackSelection(OcspClient trackSelection) {
    // chunks is left as built for the earlier selection, and updateSelectedTrack indexes it by the
    // new selection's indices.
    this.trackSelection = trackSelection;
  }

  // ChunkSource implementation.

  @Override
  public void replaceTrackSelection(OcspClient newTrackSelection) {
    // Reads the old selection's format and reason before it is replaced, so the new one carries
    // them over.
    newTrackSelection.restoreSelection(trackSelection.getSelectedFormat(), trackSelection.getSelectionReason());
    trackSelection = newTrackSelection;
    SsManifest.StreamElement streamElement = this.manifest.f[streamElementIndex];
    // Rebuilt because extractors are indexed by selection position, which may change with the new
    // selection.
    chunks = new ChunkExtractor[newTrackSelection.length()];
    for (int i = 0; i < chunks.length; i++) {
      int manifestTrackIndex = newTrackSelection.getIndexInTrackGroup(i);
      Format format = streamElement.j[manifestTrackIndex];
      int nalUnitLengthFieldLength = streamElement.a == 2 ? 4 : 0;
      Track trackOutput = new Track(manifestTrackIndex, streamElement.a,
          streamElement.c, -9223372036854775807L, this.manifest.g,
          format, 0, null, nalUnitLengthFieldLength, null, null);
      FragmentedMp4Extractor extractor = new FragmentedMp4Extractor(4099,
          null, trackOutput);

      chunks[i] = new BundledChunkExtractor(extractor, streamElement.a, format);
    }
  }

  @Override
  public void maybeThrowError() {
    try {
      // Once set, this is thrown on every call. Nothing in this class clears it.
      if (behindLiveWindowException != null) {
        throw behindLiveWindowException;
      }
      loaderErrorThrower.a();
    } catch (Throwable error) {
      throw sneakyThrow(error);
    }
  }

  @Override
  public long getAdjustedSeekPositionUs(long positionUs, SeekParameters seekParameters) {
    SsManifest.StreamElement streamElement = manifest.f[streamElementIndex];
    int chunkIndex = streamElement.a(positionUs);
    long firstSyncUs = streamElement.b(chunkIndex);
    long secondSyncUs = firstSyncUs;
    // A second candidate exists only when the position is strictly after the chunk start and a
    // next chunk exists. Otherwise both candidates are equal.
    if (firstSyncUs < positionUs && chunkIndex < streamElement.k - 1) {
      secondSyncUs = streamElement.b(chunkIndex + 1);
    }
    return seekParameters.a(positionUs, firstSyncUs, secondSyncUs);
  }

  @Override
  public int evaluateQueueSize(long positionUs, List<? extends BaseMediaChunk> queue) {
    // With fewer than two tracks there is nothing to switch to, so the whole queue is kept. The
    // same holds after falling behind the live window.
    if (behindLiveWindowException != null || trackSelection.length() < 2) {
      return queue.size();
    }
    return trackSelection.evaluateQueueSize(positionUs, queue);
  }

  @Override
  public boolean shouldCancelLoad(long playbackPositionUs, Chunk loadingChunk,
      List<? extends BaseMediaChunk> queue) {
    // After falling behind the live window, loads are never cancelled from here.
    if (behindLiveWindowException != null) {
      return false;
    }
    return trackSelection.shouldCancelChunkLoad(playbackPositionUs, loadingChunk, queue);
  }

  @Override
  public void updateSelectedTrack(long playbackPositionUs, long loadPositionUs, float playbackSpeed, List<? extends BaseMediaChunk> queue, ResponseCollector out) {
    if (behindLiveWindowException != null) {
      return;
    }

    SsManifest.StreamElement streamElement = manifest.f[streamElementIndex];
    if (streamElement.k == 0) {
      // There aren't any chunks for us to load.
      out.endOfStream = !manifest.d;
      // No chunk is produced. End of stream is reported only when d is false, so a later manifest
      // may still bring chunks.
      return;
    }

    int chunkIndex;
    if (queue.isEmpty()) {
      chunkIndex = streamElement.a(loadPositionUs);
    } else {
      // Stored indices include the offset. Subtracting it gives the index in the current manifest,
      // e.g. 12 - 7 = 5.
      chunkIndex = (int) (queue.get(queue.size() - 1).getNextChunkIndex() - segmentIndexOffset);
      if (chunkIndex < 0) {
        // This is before the first chunk in the current manifest.
        behindLiveWindowException = new BehindLiveWindowException();
        return;
      }
    }

    if (chunkIndex >= streamElement.k) {
      // The next chunk is past the last chunk in the current manifest.
      out.endOfStream = !this.manifest.d;
      return;
    }

    long bufferedDurationUs = loadPositionUs - playbackPositionUs;
    // Safe to call only here, after the k == 0 return, because it reads the last chunk.
    long timeToLiveEdgeUs = resolveTimeToLiveEdgeUs(playbackPositionUs);

    int trackCount = trackSelection.length();
    ChunkIterator[] chunkIterators = new ChunkIterator[trackCount];
    for (int i = 0; i < trackCount; i++) {
      trackSelection.getIndexInTrackGroup(i);
      chunkIterators[i] = new StreamSegmentChunk(streamElement, chunkIndex);
    }

    trackSelection.updateSelectedTrack(playbackPositionUs, bufferedDurationUs,
        timeToLiveEdgeUs, queue, chunkIterators, firstChunkPending);

    long chunkStartTimeUs = streamElement.b(chunkIndex);
    long chunkEndTimeUs = chunkStartTimeUs + streamElement.a(chunkIndex);
    // A seek time is given only for the first chunk after an empty queue. Otherwise Long.MIN_VALUE
    // + 1 is passed.
    long chunkSeekTimeUs = queue.isEmpty() ? loadPositionUs : -9223372036854775807L;

    int manifestChunkIndex = chunkIndex + segmentIndexOffset;

    int trackSelectionIndex = trackSelection.getSelectedIndex();
    ChunkExtractor extractorWrapper = chunks[trackSelectionIndex];

    // Cleared after updateSelectedTrack so that call saw true for the first chunk.
    firstChunkPending = false;
    int trackSelectionId = trackSelection.getIndexInTrackGroup(trackSelectionIndex);
    Uri uri = streamElement.a(trackSelectionId, chunkIndex);
    Format trackFormat = trackSelection.getSelectedFormat();
    int trackSelectionReason = trackSelection.getSelectionReason();
    Object trackSelectionData = trackSelection.getSelectionData();

    Plugin plugin = this.plugin;
    int msdkTrackType = this.trackType;
    DataSpec dataSpec = new DataSpec(uri).a().b(requestHeaders).a();
    out.chunk = new ContainerMediaChunk(allocator, dataSpec, trackFormat,
        trackSelectionReason, trackSelectionData, chunkStartTimeUs, chunkEndTimeUs,
        chunkSeekTimeUs, manifestChunkIndex, chunkStartTimeUs, extractorWrapper, plugin, msdkTrackType, trackSelectionId);
  }

  @Override
  public void onChunkLoadCompleted(Chunk chunk) {
    // Do nothing.
  }

  @Override
  public boolean onLoadError(Chunk chunk, boolean cancelable,
                             LoadErrorHandlingPolicy.LoadErrorInfo loadErrorInfo, LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
    LoadErrorHandlingPolicy.FallbackSelection loadErrorAction =
            loadErrorHandlingPolicy.a(TrackSelectionUtil.createFallbackOptions(this.trackSelection), loadErrorInfo);
    // Only cancelable loads can lead to excluding a track.
    if (cancelable) {
      // Fallback type 2 excludes the track that failed to load.
      if (loadErrorAction != null && loadErrorAction.a == 2) {
        return trackSelection.exclude(trackSelection.indexOf(chunk.trackFormat), loadErrorAction.b);
      }
    }

    // False in every case other than an exclusion attempt.
    return false;
  }

  @Override
  public void release() {
    // Every entry is created as a BundledChunkExtractor above, so the cast holds.
    for (ChunkExtractor chunkExtractor : chunks) {
      ((BundledChunkExtractor) chunkExtractor).release();
    }
  }

  /**
   * Responsible for resolving time-to-live edge.
   * @param position current media position
   * @return time-to-live edge in microseconds, or the unset time if the manifest is not live.
   * Positive values represent time-to-live edge, non-positive indicates time-behind edge.
   */
  private long resolveTimeToLiveEdgeUs(long position) {
    if (!manifest.d) {
      return -9223372036854775807L;
    }

    SsManifest.StreamElement currentElement = manifest.f[streamElementIndex];
    int lastChunkIndex = currentElement.k - 1;
    // Example: the last chunk starts at 58 s and lasts 2 s, and the position is 55 s, so the
    // result is 5 s in microseconds.
    long lastChunkEndTimeUs = (currentElement.b(lastChunkIndex)
            + currentElement.a(lastChunkIndex));
    return lastChunkEndTimeUs - position;
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The unchecked cast lets any Throwable escape without a throws clause. The RuntimeException
    // return type lets callers write throw sneakyThrow(e).
    throw (T) thrown;
  }
}
