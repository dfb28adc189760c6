package britefen;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.extractor.mp4.FragmentedMp4Extractor;
import com.google.android.exoplayer2.extractor.mp4.Track;
import com.google.android.exoplayer2.extractor.mp4.TrackEncryptionBox;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest;
import com.google.android.exoplayer2.upstream.CmcdConfiguration;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.LoaderErrorThrower;
import com.google.android.exoplayer2.upstream.TransferListener;

import ini.dcm.mediaplayer.ibis.plugin.Plugin;

import java.util.List;
import java.util.Map;

import com.google.android.exoplayer2.source.chunk.MediaChunk;
import com.google.android.exoplayer2.source.chunk.BaseMediaChunkIterator;
import com.google.android.exoplayer2.source.chunk.BundledChunkExtractor;
import com.google.android.exoplayer2.source.chunk.Chunk;
import com.google.android.exoplayer2.source.chunk.ChunkExtractor;
import com.google.android.exoplayer2.source.chunk.MediaChunkIterator;
import app.media.chunk.ContainerMediaChunk;
import com.google.android.exoplayer2.source.chunk.ChunkHolder;

import msdk41.OcspClient;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionUtil;

/**
 * Serves one stream element of a manifest. Chunk indices handed out stay valid across manifest
 * refreshes because segmentIndexOffset is added to each local index.
 */
public final class SsChunkSource implements SsUpdatableChunkSource {

  public static final class SsChunkSourceFactory implements SsUpdatableChunkSource.UpdatableChunkSourceFactory,
      com.google.android.exoplayer2.source.smoothstreaming.SsChunkSource.Factory {

    private final DataSource.Factory dataSourceFactory;
    private final Plugin plugin;
    public SsChunkSourceFactory(DataSource.Factory dataSourceFactory, Plugin plugin) {
      this.dataSourceFactory = dataSourceFactory;
      this.plugin = plugin;
    }

    @Override
    public SsChunkSource createChunkSource(LoaderErrorThrower loaderErrorThrower, SsManifest manifest,
        int elementIndex, int trackType, ExoTrackSelection trackSelection, @Nullable TransferListener transferListener, Map requestHeaders) {
      // Each chunk source gets its own data source. The transfer listener is attached only when
      // one was given.
      DataSource mediaDataSource = dataSourceFactory.createDataSource();
      if (transferListener != null) {
        mediaDataSource.addTransferListener(transferListener);
      }
      return new SsChunkSource(loaderErrorThrower, manifest, elementIndex, trackSelection,
          mediaDataSource, requestHeaders, trackType, this.plugin);
    }

    /**
     * Stock SsMediaSource's call: the track type is the stream element's, as SsMediaPeriod hands
     * it. Stock has no request headers to hand on (the data source adds the source's own).
     */
    @Override
    public SsChunkSource createChunkSource(LoaderErrorThrower loaderErrorThrower, SsManifest manifest,
        int elementIndex, ExoTrackSelection trackSelection, @Nullable TransferListener transferListener,
        @Nullable CmcdConfiguration cmcdConfiguration) {
      return createChunkSource(loaderErrorThrower, manifest, elementIndex,
          manifest.streamElements[elementIndex].type, trackSelection, transferListener, null);
    }
  }

  /**
   * Iterates over chunk indices from chunkIndex up to chunkCount - 1 of the element, so the int casts below
   * stay in range.
   */
  private static final class StreamSegmentChunk extends BaseMediaChunkIterator {

    private final SsManifest.StreamElement streamElement;

    public StreamSegmentChunk(SsManifest.StreamElement streamElement, int chunkIndex) {
      super(chunkIndex, streamElement.chunkCount - 1);
      this.streamElement = streamElement;
    }

    @Override
    public long getChunkEndTimeUs() {
      // Goes through getChunkStartTimeUs, so the bounds check there covers this method too.
      return getChunkStartTimeUs() + streamElement.getChunkDurationUs((int) getCurrentIndex());
    }

    @Override
    public long getChunkStartTimeUs() {
      // Must run before reading the element, so an exhausted iterator fails here rather than
      // indexing past chunkCount - 1.
      checkInBounds();
      long chunkIndex = getCurrentIndex();
      return streamElement.getStartTimeUs((int) chunkIndex);
    }

    @Override
    public DataSpec getDataSpec() {
      throw new UnsupportedOperationException();
    }
  }

  @Nullable
  private BehindLiveWindowException behindLiveWindowException;
  private final LoaderErrorThrower loaderErrorThrower;
  private final int streamElementIndex;
  private ChunkExtractor[] chunkExtractors;

  private ExoTrackSelection trackSelection;
  private final int trackType;

  private SsManifest manifest;
  /**
   * Running total added to local indices to give the indices stored in chunks. It only grows.
   */
  private int segmentIndexOffset;
  private final DataSource dataSource;

  private final Plugin plugin;

  private final Map<String, List<String>> requestHeaders;
  /**
   * True until the first chunk has been built. Stock ExoTrackSelection.updateSelectedTrack has no place for it.
   */
  private boolean firstChunkPending;

  public SsChunkSource(LoaderErrorThrower manifestLoaderErrorThrower, SsManifest manifest,
      int elementIndex, ExoTrackSelection trackSelection, DataSource dataSource, Map<String, List<String>> requestHeaders, int trackType, Plugin plugin) {
    this.loaderErrorThrower = manifestLoaderErrorThrower;
    this.manifest = manifest;
    this.streamElementIndex = elementIndex;
    this.trackSelection = trackSelection;
    this.dataSource = dataSource;
    this.requestHeaders = requestHeaders;
    this.firstChunkPending = true;
    this.trackType = trackType;
    this.plugin = plugin;

    SsManifest.StreamElement streamElement = manifest.streamElements[elementIndex];
    // One extractor per selected track, indexed by position in the selection, not by manifest
    // track index.
    chunkExtractors = new ChunkExtractor[trackSelection.length()];
    for (int i = 0; i < chunkExtractors.length; i++) {
      int manifestTrackIndex = trackSelection.getIndexInTrackGroup(i);
      Format format = streamElement.formats[manifestTrackIndex];

      TrackEncryptionBox[] trackEncryptionBoxes = null;
      // Encryption boxes are looked up only for formats whose drmInitData is set. Otherwise the track gets
      // null.
      if (format.drmInitData != null) {
        trackEncryptionBoxes = com.google.android.exoplayer2.util.Assertions.checkNotNull(manifest.protectionElement).trackEncryptionBoxes;
      }
      // A length field of 4 is used only when the element's type is 2, which is the track type
      // SsMediaPeriod passes in.
      int nalUnitLengthFieldLength = streamElement.type == 2 ? 4 : 0;
      Track track = new Track(manifestTrackIndex, streamElement.type,
          streamElement.timescale, C.TIME_UNSET, manifest.durationUs,
          format, 0, trackEncryptionBoxes, nalUnitLengthFieldLength, null, null);
      FragmentedMp4Extractor extractor = new FragmentedMp4Extractor(4099,
          null, track);

      chunkExtractors[i] = new BundledChunkExtractor(extractor, streamElement.type, format);
    }
  }

  // SsUpdatableChunkSource implementation.

  @Override
  public void updateManifest(SsManifest newManifest) {
    SsManifest.StreamElement currentElement = manifest.streamElements[streamElementIndex];
    int currentElementChunkCount = currentElement.chunkCount;
    SsManifest.StreamElement newElement = newManifest.streamElements[streamElementIndex];
    // An empty side has no end or start time to compare, so the whole old count is treated as
    // consumed.
    if (currentElementChunkCount == 0 || newElement.chunkCount == 0) {
      // There's no overlap between the old and new elements because at least one is empty.
      segmentIndexOffset += currentElementChunkCount;
    } else {
      // Example: an old element with 10 chunks whose last starts at 18 s and lasts 2 s ends at 20
      // s. A new element starting at 20 s does not overlap, so the offset grows by 10, and a
      // queued next index of 10 becomes local index 0.
      long currentElementEndTimeUs = currentElement.getStartTimeUs(currentElementChunkCount - 1)
          + currentElement.getChunkDurationUs(currentElementChunkCount - 1);
      long newElementStartTimeUs = newElement.getStartTimeUs(0);
      if (currentElementEndTimeUs <= newElementStartTimeUs) {
        // There's no overlap between the old and new elements.
        segmentIndexOffset += currentElementChunkCount;
      } else {
        // The new element overlaps with the old one.
        segmentIndexOffset += currentElement.getChunkIndex(newElementStartTimeUs);
      }
    }
    // Swapped only after the offset is computed, because that computation reads the old element.
    manifest = newManifest;
  }

  @Override
  public void setTrackSelection(ExoTrackSelection trackSelection) {
    // chunkExtractors is left as built for the earlier selection, and getNextChunk indexes it by the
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
    SsManifest.StreamElement streamElement = this.manifest.streamElements[streamElementIndex];
    // Rebuilt because extractors are indexed by selection position, which may change with the new
    // selection.
    chunkExtractors = new ChunkExtractor[newTrackSelection.length()];
    for (int i = 0; i < chunkExtractors.length; i++) {
      int manifestTrackIndex = newTrackSelection.getIndexInTrackGroup(i);
      Format format = streamElement.formats[manifestTrackIndex];
      TrackEncryptionBox[] trackEncryptionBoxes = null;
      if (format.drmInitData != null) {
        trackEncryptionBoxes = com.google.android.exoplayer2.util.Assertions.checkNotNull(this.manifest.protectionElement).trackEncryptionBoxes;
      }
      int nalUnitLengthFieldLength = streamElement.type == 2 ? 4 : 0;
      Track track = new Track(manifestTrackIndex, streamElement.type,
          streamElement.timescale, C.TIME_UNSET, this.manifest.durationUs,
          format, 0, trackEncryptionBoxes, nalUnitLengthFieldLength, null, null);
      FragmentedMp4Extractor extractor = new FragmentedMp4Extractor(4099,
          null, track);

      chunkExtractors[i] = new BundledChunkExtractor(extractor, streamElement.type, format);
    }
  }

  @Override
  public void maybeThrowError() {
    try {
      // Once set, this is thrown on every call. Nothing in this class clears it.
      if (behindLiveWindowException != null) {
        throw behindLiveWindowException;
      }
      loaderErrorThrower.maybeThrowError();
    } catch (Throwable error) {
      throw sneakyThrow(error);
    }
  }

  @Override
  public long getAdjustedSeekPositionUs(long positionUs, SeekParameters seekParameters) {
    SsManifest.StreamElement streamElement = manifest.streamElements[streamElementIndex];
    int chunkIndex = streamElement.getChunkIndex(positionUs);
    long firstSyncUs = streamElement.getStartTimeUs(chunkIndex);
    long secondSyncUs = firstSyncUs;
    // A second candidate exists only when the position is strictly after the chunk start and a
    // next chunk exists. Otherwise both candidates are equal.
    if (firstSyncUs < positionUs && chunkIndex < streamElement.chunkCount - 1) {
      secondSyncUs = streamElement.getStartTimeUs(chunkIndex + 1);
    }
    return seekParameters.resolveSeekPositionUs(positionUs, firstSyncUs, secondSyncUs);
  }

  @Override
  public int getPreferredQueueSize(long positionUs, List<? extends MediaChunk> queue) {
    // With fewer than two tracks there is nothing to switch to, so the whole queue is kept. The
    // same holds after falling behind the live window.
    if (behindLiveWindowException != null || trackSelection.length() < 2) {
      return queue.size();
    }
    return trackSelection.evaluateQueueSize(positionUs, queue);
  }

  @Override
  public boolean shouldCancelLoad(long playbackPositionUs, Chunk loadingChunk,
      List<? extends MediaChunk> queue) {
    // After falling behind the live window, loads are never cancelled from here.
    if (behindLiveWindowException != null) {
      return false;
    }
    return trackSelection.shouldCancelChunkLoad(playbackPositionUs, loadingChunk, queue);
  }

  @Override
  public void getNextChunk(long playbackPositionUs, long loadPositionUs, List<? extends MediaChunk> queue, ChunkHolder out) {
    if (behindLiveWindowException != null) {
      return;
    }

    SsManifest.StreamElement streamElement = manifest.streamElements[streamElementIndex];
    if (streamElement.chunkCount == 0) {
      // There aren't any chunks for us to load.
      out.endOfStream = !manifest.isLive;
      // No chunk is produced. End of stream is reported only when isLive is false, so a later manifest
      // may still bring chunks.
      return;
    }

    int chunkIndex;
    if (queue.isEmpty()) {
      chunkIndex = streamElement.getChunkIndex(loadPositionUs);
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

    if (chunkIndex >= streamElement.chunkCount) {
      // The next chunk is past the last chunk in the current manifest.
      out.endOfStream = !this.manifest.isLive;
      return;
    }

    long bufferedDurationUs = loadPositionUs - playbackPositionUs;
    // Safe to call only here, after the chunkCount == 0 return, because it reads the last chunk.
    long timeToLiveEdgeUs = resolveTimeToLiveEdgeUs(playbackPositionUs);

    int trackCount = trackSelection.length();
    MediaChunkIterator[] chunkIterators = new MediaChunkIterator[trackCount];
    for (int i = 0; i < trackCount; i++) {
      trackSelection.getIndexInTrackGroup(i);
      chunkIterators[i] = new StreamSegmentChunk(streamElement, chunkIndex);
    }

    trackSelection.updateSelectedTrack(playbackPositionUs, bufferedDurationUs,
        timeToLiveEdgeUs, queue, chunkIterators);

    long chunkStartTimeUs = streamElement.getStartTimeUs(chunkIndex);
    long chunkEndTimeUs = chunkStartTimeUs + streamElement.getChunkDurationUs(chunkIndex);
    // A seek time is given only for the first chunk after an empty queue. Otherwise C.TIME_UNSET
    // is passed.
    long chunkSeekTimeUs = queue.isEmpty() ? loadPositionUs : C.TIME_UNSET;

    int manifestChunkIndex = chunkIndex + segmentIndexOffset;

    int trackSelectionIndex = trackSelection.getSelectedIndex();
    ChunkExtractor extractorWrapper = chunkExtractors[trackSelectionIndex];

    // Cleared once the first chunk is built; the modified ExoPlayer passed it to updateSelectedTrack.
    firstChunkPending = false;
    int trackSelectionId = trackSelection.getIndexInTrackGroup(trackSelectionIndex);
    Uri uri = streamElement.buildRequestUri(trackSelectionId, chunkIndex);
    Format trackFormat = trackSelection.getSelectedFormat();
    int trackSelectionReason = trackSelection.getSelectionReason();
    Object trackSelectionData = trackSelection.getSelectionData();

    DataSpec dataSpec = new DataSpec(uri).buildUpon().setCustomData(requestHeaders).build();
    out.chunk = new ContainerMediaChunk(dataSource, dataSpec, trackFormat,
        trackSelectionReason, trackSelectionData, chunkStartTimeUs, chunkEndTimeUs,
        chunkSeekTimeUs, manifestChunkIndex, chunkStartTimeUs, extractorWrapper, plugin, trackType, trackSelectionId);
  }

  @Override
  public void onChunkLoadCompleted(Chunk chunk) {
    // Do nothing.
  }

  @Override
  public boolean onChunkLoadError(Chunk chunk, boolean cancelable,
                             LoadErrorHandlingPolicy.LoadErrorInfo loadErrorInfo, LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
    LoadErrorHandlingPolicy.FallbackSelection loadErrorAction =
            loadErrorHandlingPolicy.getFallbackSelectionFor(TrackSelectionUtil.createFallbackOptions(this.trackSelection), loadErrorInfo);
    // Only cancelable loads can lead to excluding a track.
    if (cancelable) {
      // Fallback type 2 excludes the track that failed to load.
      if (loadErrorAction != null && loadErrorAction.type == 2) {
        return trackSelection.excludeTrack(trackSelection.indexOf(chunk.trackFormat), loadErrorAction.exclusionDurationMs);
      }
    }

    // False in every case other than an exclusion attempt.
    return false;
  }

  @Override
  public void release() {
    // Every entry is created as a BundledChunkExtractor above, so the cast holds.
    for (ChunkExtractor chunkExtractor : chunkExtractors) {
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
    if (!manifest.isLive) {
      return C.TIME_UNSET;
    }

    SsManifest.StreamElement currentElement = manifest.streamElements[streamElementIndex];
    int lastChunkIndex = currentElement.chunkCount - 1;
    // Example: the last chunk starts at 58 s and lasts 2 s, and the position is 55 s, so the
    // result is 5 s in microseconds.
    long lastChunkEndTimeUs = (currentElement.getStartTimeUs(lastChunkIndex)
            + currentElement.getChunkDurationUs(lastChunkIndex));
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
