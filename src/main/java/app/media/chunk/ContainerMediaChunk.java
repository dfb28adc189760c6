package app.media.chunk;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.DefaultExtractorInput;

import android.net.Uri;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.extractor.mp4.FragmentedMp4Extractor;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import com.google.android.exoplayer2.source.chunk.BaseMediaChunkOutput;
import com.google.android.exoplayer2.source.chunk.ChunkExtractor;

import ini.dcm.mediaplayer.ibis.plugin.Plugin;
import ini.dcm.mediaplayer.ibis.plugin.PluginSupport;

import java.io.IOException;

/**
 * Media chunk whose container data is parsed by an ExtractorAdapter. Loads can resume: a cancelled
 * or failed attempt continues from nextLoadPosition, and each attempt may use the next URI in
 * uris, in round-robin order.
 */
public final class ContainerMediaChunk extends ClippedMediaChunk {

    private final int pluginId;

    private int loadCount = 0;
    private long nextLoadPosition;
    private final long timeOffsetUs;
    private final int offset;
    @Nullable
    private final Plugin plugin;
    private final int pluginMode;
    private final Uri[] uris;
    private final DataSpec[] dataSpecs;

    private final ChunkExtractor extractor;

    private volatile boolean cancelled;
    private boolean loadCompleted;

    /**
     * Create a new ContainerMediaChunk to load a media stream segment.
     *
     * @param dataSource The source from which the data should be loaded.
     * @param dataSpec Defines the data to load from {@code dataSource}.
     * @param trackFormat See {@link #trackFormat}.
     * @param trackSelectionReason The reason for selecting the track.
     * @param trackSelectionData Optional data associated with the track selection.
     * @param startTimeUs The start time of the media contained by the chunk, in microseconds.
     * @param endTimeUs The end time of the media contained by the chunk, in microseconds.
     * @param chunkIndex The index of the chunk.
     * @param timeOffsetUs An offset to add to the sample timestamps parsed by the extractor.
     * @param extractor A {@link ChunkExtractor} to extract the sample data.
     */
    public ContainerMediaChunk(
            DataSource dataSource,
            DataSpec dataSpec,
            Format trackFormat,
            int trackSelectionReason,
            @Nullable Object trackSelectionData,
            long startTimeUs,
            long endTimeUs,
            long clipStartTimeUs,
            long chunkIndex,
            long timeOffsetUs,
            ChunkExtractor extractor, @Nullable Plugin plugin, int pluginMode, int pluginId) {
        super(
                dataSource,
                dataSpec,
                trackFormat,
                trackSelectionReason,
                trackSelectionData,
                startTimeUs,
                endTimeUs,
                clipStartTimeUs,
                C.TIME_UNSET,
                chunkIndex);
        // The single-URI form steps the chunk index by one. Its clip end is the sentinel
        // C.TIME_UNSET, which load() passes to the extractor without shifting.
        this.offset = 1;
        this.timeOffsetUs = timeOffsetUs;
        this.extractor = extractor;
        this.uris = new Uri[] { dataSpec.uri };
        // This slot starts empty. resolveDataSpec fills it on the first attempt and reuses it on
        // later ones.
        this.dataSpecs = new DataSpec[1];
        this.plugin = plugin;
        this.pluginMode = pluginMode;
        this.pluginId = pluginId;
    }

    public ContainerMediaChunk(
            DataSource dataSource,
            DataSpec dataSpec,
            Uri[] uris,
            Format trackFormat,
            int trackSelectionReason,
            Object trackSelectionData,
            long startTimeUs,
            long endTimeUs,
            long clipStartTimeUs,
            long clipEndTimeUs,
            long chunkIndex,
            int offset,
            long timeOffsetUs,
            ChunkExtractor extractor, @Nullable Plugin plugin, int pluginMode, int pluginId) {
        super(
                dataSource,
                dataSpec,
                trackFormat,
                trackSelectionReason,
                trackSelectionData,
                startTimeUs,
                endTimeUs,
                clipStartTimeUs,
                clipEndTimeUs,
                chunkIndex);
        this.offset = offset;
        this.timeOffsetUs = timeOffsetUs;
        this.uris = uris;
        // There is always at least one slot, even for an empty uris array, so index 0 in
        // resolveDataSpec is always in range.
        this.dataSpecs = new DataSpec[uris.length > 0 ? uris.length : 1];
        this.extractor = extractor;
        this.plugin = plugin;
        this.pluginMode = pluginMode;
        this.pluginId = pluginId;
    }

    @Override
    public void cancelLoad() {
        cancelled = true;
    }

    @Override
    public long getNextChunkIndex() {
        // offset lets one chunk cover several indices. For example, chunkIndex 10 with offset 3
        // gives 13.
        return chunkIndex + offset;
    }

    @Override
    public boolean isLoadCompleted() {
        return loadCompleted;
    }

    /**
     * This getter and the two below return -1 or null: the modified ExoPlayer's FragmentedMp4Extractor
     * had getters for these, stock 2.19.1's keeps them private (and a ChunkExtractor is never one).
     */
    public int getTrackId() {
        if (extractor instanceof FragmentedMp4Extractor) {
            FragmentedMp4Extractor extractor1 = (FragmentedMp4Extractor) extractor;
            return -1;
        }
        return -1;
    }

    public String getCodecName() {
        if (extractor instanceof FragmentedMp4Extractor) {
            FragmentedMp4Extractor extractor1 = (FragmentedMp4Extractor) extractor;
            return null;
        }
        return null;
    }

    public int getTrackNumber() {
        if (extractor instanceof FragmentedMp4Extractor) {
            FragmentedMp4Extractor extractor1 = (FragmentedMp4Extractor) extractor;
            return -1;
        }
        return -1;
    }

    public int getPluginId() {
        return pluginId;
    }

    @Override
    public void load() throws IOException {
        // Only an attempt that starts at byte 0 initializes the extractor. A retry after partial
        // reading keeps the extractor state and continues at nextLoadPosition.
        if (nextLoadPosition == 0) {
            BaseMediaChunkOutput baseMediaChunkOutput =
                    getOutput();
            baseMediaChunkOutput.setSampleOffsetUs(timeOffsetUs);
            ChunkExtractor adapter = (ChunkExtractor) this.extractor;
            // Clip bounds move into the extractor's timeline by subtracting timeOffsetUs. For
            // example, a clip start of 5,000,000 with an offset of 2,000,000 gives 3,000,000. The
            // sentinel is passed through unchanged so it never turns into a real time.
            adapter.init(
                    baseMediaChunkOutput,
                    clippedStartTimeUs == C.TIME_UNSET ? C.TIME_UNSET : (clippedStartTimeUs - timeOffsetUs),
                    clippedEndTimeUs == C.TIME_UNSET ? C.TIME_UNSET : (clippedEndTimeUs - timeOffsetUs));
        }

        // The request starts at the byte offset already consumed.
        DataSpec loadDataSpec = dataSpec.subrange(nextLoadPosition);
        try {
            loadDataSpec = resolveDataSpec(loadDataSpec);
            long startTimeMs = SystemClock.elapsedRealtime();
            DefaultExtractorInput input =
                    new DefaultExtractorInput(dataSource, loadDataSpec.position, dataSource.open(loadDataSpec));

            onDataSourceOpened(dataSource.getUri(), dataSource.getResponseHeaders());

            // Load and decode the sample data.
            try {
                // The loop ends when read returns false. Cancellation is checked before each read,
                // so a cancel takes effect after at most one more read.
                while (!cancelled) {
                    ChunkExtractor chunkExtractor = this.extractor;
                    ChunkExtractor adapter = (ChunkExtractor) chunkExtractor;
                    if (!adapter.read(input)) break;
                }
            } finally {
                // Set nextLoadPosition to the position just after the last byte read.
                nextLoadPosition = input.getPosition() - dataSpec.position;
                long endTimeMs = SystemClock.elapsedRealtime();
            }
        } finally {
            com.google.android.exoplayer2.upstream.DataSourceUtil.closeQuietly(dataSource); // Always close the data source.
            // This runs even when loading throws, so the plugin is told about failed and cancelled
            // attempts too. loadCount then advances, so the next attempt picks the next URI.
            PluginSupport.notifyLoadFinished(loadDataSpec, plugin, pluginMode, bytesLoaded(), getUri(), getResponseHeaders());
            loadCount = loadCount + 1;
        }
        // After a cancel, isLoadCompleted stays false.
        loadCompleted = !cancelled;
    }

    /**
     * Chooses the URI for this attempt as loadCount mod uris.length. For example, with 3 URIs the
     * fourth attempt (loadCount 3) uses index 0. The first spec built for each index is cached,
     * and later attempts copy its uri and customData onto loadSpec, so the plugin is applied once per
     * index.
     */
    private DataSpec resolveDataSpec(DataSpec loadSpec) {
        int index = 0;
        if (this.uris != null && this.uris.length > 0) {
            index = this.loadCount % this.uris.length;
        }

        if (this.dataSpecs[index] != null) {
            return loadSpec.buildUpon()
                    .setUri(this.dataSpecs[index].uri)
                    .setCustomData(this.dataSpecs[index].customData).build();
        }

        // The first attempt keeps the original spec. Only retries with more than one URI
        // substitute uris[index].
        return dataSpecs[index] = PluginSupport.applyToDataSpec((this.loadCount != 0 && this.uris != null && this.uris.length > 1)
                ? loadSpec.buildUpon().setUri(this.uris[index]).setCustomData(this.dataSpec.customData).build() : loadSpec, plugin, pluginMode);
    }

}
