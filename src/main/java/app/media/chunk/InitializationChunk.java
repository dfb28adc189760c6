/*
 * Loads a stream's initialization data into a ChunkExtractor, resuming from the byte where an
 * earlier attempt stopped and rotating among alternate URIs on each retry. setOutput must run
 * before the first load, because that load initializes the extractor with the output. load opens a
 * resolved DataSpec, feeds the extractor until it stops or is cancelled, and records where the
 * input ended. loadCount, advanced after every attempt, links load to resolveDataSpec's URI
 * choice.
 */
package app.media.chunk;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.DefaultExtractorInput;

import android.net.Uri;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import com.google.android.exoplayer2.source.chunk.BaseMediaChunkOutput;
import com.google.android.exoplayer2.source.chunk.ChunkExtractor;

import ini.dcm.mediaplayer.ibis.plugin.Plugin;
import ini.dcm.mediaplayer.ibis.plugin.PluginSupport;

import java.io.IOException;

/** A {@link Chunk} that initializes a {@link ChunkExtractor}. */
public final class InitializationChunk extends Chunk {

    private final Uri[] uris;
    /**
     * Plugin-processed spec cached per URI index, with at least one slot so an empty uris array
     * still has index 0.
     */
    private final DataSpec[] dataSpecs;
    private int loadCount;
    @Nullable private final Plugin plugin;
    private final int pluginMode;
    private final ChunkExtractor extractor;
    private ChunkExtractor.TrackOutputProvider output;

    private volatile boolean cancelled;
    /**
     * Bytes consumed so far, measured from dataSpec.position.
     */
    private long loadPosition;

    /**
     * Creates the chunk.
     *
     * @param dataSource The source from which the data should be loaded.
     * @param dataSpec Defines the data to load from {@code dataSource}.
     * @param trackFormat See {@link #trackFormat}.
     * @param trackSelectionReason The reason for selecting the track.
     * @param trackSelectionData Optional data associated with the track selection.
     * @param extractor The {@link ChunkExtractor} that reads the loaded data.
     */
    public InitializationChunk(
            DataSource dataSource,
            DataSpec dataSpec,
            Uri[] uris,
            Format trackFormat,
            int trackSelectionReason,
            @Nullable Object trackSelectionData,
            ChunkExtractor extractor, @Nullable Plugin plugin, int pluginMode) {
        super(
                dataSource,
                dataSpec,
                2,
                trackFormat,
                trackSelectionReason,
                trackSelectionData,
                C.TIME_UNSET,
                C.TIME_UNSET);
        this.extractor = extractor;
        this.plugin = plugin;
        this.pluginMode = pluginMode;
        this.uris = uris;
        this.dataSpecs = new DataSpec[uris.length > 0 ? uris.length : 1];
        this.loadCount = 0;
    }

    @Override
    public void cancelLoad() {
        cancelled = true;
    }

    public void setOutput(BaseMediaChunkOutput output) {
        this.output = output;
    }

    @Override
    public void load() throws IOException {
        // While nothing has been read, the extractor is initialized again; once loadPosition is
        // past zero, a retry keeps the extractor's state.
        if (loadPosition == 0) {
            extractor.init(output, C.TIME_UNSET, C.TIME_UNSET);
        }

        // Resumes where the last attempt stopped: with dataSpec.position 100 and the input last at
        // 600, loadPosition is 500 and this spec starts 500 bytes in.
        DataSpec loadDataSpec = dataSpec.subrange(loadPosition);
        try {
            loadDataSpec = resolveDataSpec(loadDataSpec);
            long startTimeMs = SystemClock.elapsedRealtime();
            DefaultExtractorInput input =
                    new DefaultExtractorInput(dataSource, loadDataSpec.position, dataSource.open(loadDataSpec));

            onDataSourceOpened(dataSource.getUri(), dataSource.getResponseHeaders());

            // Load and decode the initialization data.
            try {
                while (!cancelled && extractor.read(input)) {}
            } finally {
                // Set loadPosition to the position just after the last byte read.
                loadPosition = input.getPosition() - dataSpec.position;
                long endTimeMs = SystemClock.elapsedRealtime();
            }
        } finally {
            // These steps run even when open or read throws; advancing loadCount here makes the
            // next retry pick the next URI.
            com.google.android.exoplayer2.upstream.DataSourceUtil.closeQuietly(dataSource);
            PluginSupport.notifyLoadFinished(loadDataSpec, plugin, pluginMode, bytesLoaded(), getUri(), getResponseHeaders());
            loadCount = loadCount + 1;
        }
    }

    /**
     * The index is loadCount mod uris.length. A spec cached for that index lends its uri and
     * customData to the new subrange spec. Otherwise a first attempt, or one with a single URI,
     * sends loadSpec to the plugin unchanged, while a later attempt with several URIs swaps in
     * uris[index] with the original customData; either result is cached. With 2 URIs, loadCount 1
     * builds index 1 and loadCount 2 reuses index 0.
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

        return dataSpecs[index] = PluginSupport.applyToDataSpec((this.loadCount != 0 && this.uris != null && this.uris.length > 1)
                ? loadSpec.buildUpon().setUri(this.uris[index]).setCustomData(this.dataSpec.customData).build() : loadSpec, plugin, pluginMode);
    }
}
