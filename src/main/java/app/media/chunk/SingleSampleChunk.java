/*
 * Loads one whole resource as a single sample. It declares the sample format on a track of the
 * chunk output, streams every byte into that track, then writes the metadata for one sample at the
 * chunk start time. After a failed attempt, load resumes at position. resolveDataSpec rotates
 * through the alternate URIs by attempt count and caches the plugin-processed spec for each.
 * Cancellation is ignored, so an attempt runs until end of input or an error.
 */
package app.media.chunk;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.DefaultExtractorInput;
import com.google.android.exoplayer2.extractor.TrackOutput;

import android.net.Uri;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.UdpDataSource;

import com.google.android.exoplayer2.source.chunk.BaseMediaChunkOutput;

import ini.dcm.mediaplayer.ibis.plugin.Plugin;
import ini.dcm.mediaplayer.ibis.plugin.PluginSupport;
import ini.dcm.mediaplayer.ibis.upstream.BufferedRtpDataSource;
import ini.dcm.mediaplayer.ibis.upstream.BufferedUdpDataSource;

import java.io.EOFException;
import java.io.IOException;

/** A {@link ClippedMediaChunk} which contains a single sample. */
public final class SingleSampleChunk extends ClippedMediaChunk {

    /**
     * Attempts begun so far; resolveDataSpec uses it to choose the URI, and load advances it after
     * each attempt, whether it succeeds or fails.
     */
    private int loadCount = 0;
    private final Format format;
    /**
     * Passed as the second argument to track() and as the mode argument to the plugin calls.
     */
    private final int selectedIndex;
    @Nullable
    private final Plugin plugin;
    private final Uri[] uris;
    private final DataSpec[] dataSpecs;

    /**
     * Bytes written to the track so far, kept across attempts; it becomes the sample size.
     */
    private long position;
    private boolean loadCompleted;

    /**
     * @param dataSource The source from which the data should be loaded.
     * @param dataSpec Defines the data to load from {@code dataSource}.
     * @param trackFormat See {@link #trackFormat}.
     * @param trackSelectionReason The reason for selecting the track.
     * @param trackSelectionData Optional data associated with the track selection.
     * @param chunkStartTimeUs The start time of the media contained by the chunk, in microseconds.
     * @param chunkEndTimeUs The end time of the media contained by the chunk, in microseconds.
     * @param chunkIndex The index of the chunk.
     * @param sampleFormat The {@link Format} of the sample.
     */
    public SingleSampleChunk(
            DataSource dataSource,
            DataSpec dataSpec,
            Uri[] uris,
            Format trackFormat,
            int trackSelectionReason,
            @Nullable Object trackSelectionData,
            long chunkStartTimeUs,
            long chunkEndTimeUs,
            long chunkIndex,
            int selectedIndex,
            Format sampleFormat,
            Plugin plugin) {
        super(
                dataSource,
                dataSpec,
                trackFormat,
                trackSelectionReason,
                trackSelectionData,
                chunkStartTimeUs,
                chunkEndTimeUs,
                C.TIME_UNSET,
                C.TIME_UNSET,
                chunkIndex);
        this.selectedIndex = selectedIndex;
        this.uris = uris;
        this.dataSpecs = new DataSpec[uris.length > 0 ? uris.length : 1];
        loadCount = 0;
        this.format = sampleFormat;
        this.plugin = plugin;
    }

    @Override
    public void cancelLoad() {
        // Intentional no-op.
    }

    @Override
    public boolean isLoadCompleted() {
        return loadCompleted;
    }

    @Override
    public void load() throws FileDataSource.FileDataSourceException, HttpDataSource.HttpDataSourceException,
            UdpDataSource.UdpDataSourceException, BufferedRtpDataSource.BufferedRtpDataSourceException,
            BufferedUdpDataSource.BufferedUdpDataSourceException, EOFException, IOException {
        long startTimeMs = SystemClock.elapsedRealtime();
        BaseMediaChunkOutput baseMediaChunkOutput =
                getOutput();
        // Zero offset, so the sample's timestamp is startTimeUs unchanged.
        baseMediaChunkOutput.setSampleOffsetUs(0);
        TrackOutput trackOutput = baseMediaChunkOutput.track(0, selectedIndex);
        // The format is declared on every attempt, before any sample data.
        trackOutput.format(format);

        DataSpec loadDataSpec = dataSpec.subrange(position);
        try {
            loadDataSpec = resolveDataSpec(loadDataSpec);
            long length = dataSource.open(loadDataSpec);
            // open reports the length of the remaining range; adding position turns it into the
            // absolute end the input expects. For example, position 4000 with 1000 bytes remaining
            // gives 5000. An unknown length (-1) stays unknown.
            if (length != -1L) {
                length += position;
            }
            onDataSourceOpened(dataSource.getUri(), dataSource.getResponseHeaders());
            DefaultExtractorInput extractorInput = new DefaultExtractorInput(dataSource, position, length);
            int bytesAppended = 0;
            // With allowEndOfInput true, sampleData returns -1 at end of input instead of
            // throwing. Each count is added on the next pass, so the first pass adds 0.
            while (bytesAppended != -1) {
                position += bytesAppended;
                bytesAppended =
                        trackOutput.sampleData(
                                extractorInput, Integer.MAX_VALUE, true);
            }
            // position now counts every byte of the sample, including those from earlier attempts.
            int sampleSize = (int) position;
            // Flag 1 is C.BUFFER_FLAG_KEY_FRAME. Offset 0 means the sample ends at the last byte
            // written, and there is no crypto data.
            trackOutput.sampleMetadata(
                    startTimeUs, 1, sampleSize, 0, null);
        } finally {
            com.google.android.exoplayer2.upstream.DataSourceUtil.closeQuietly(dataSource);
            long endTimeMs = SystemClock.elapsedRealtime();
            PluginSupport.notifyLoadFinished(loadDataSpec, plugin, selectedIndex, bytesLoaded(), getUri(), getResponseHeaders());
            loadCount = loadCount + 1;
        }
        // Reached only when the try block did not throw.
        loadCompleted = true;
    }

    /**
     * The index is loadCount mod uris.length. A spec cached for that index supplies uri and
     * customData to the new subrange spec. Otherwise a first attempt, or one with a single URI,
     * sends loadSpec to the plugin unchanged, while a later attempt with several URIs swaps in
     * uris[index] with the original customData; the result is cached. With 3 URIs, loadCount 3
     * maps back to index 0.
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
                ? loadSpec.buildUpon().setUri(this.uris[index]).setCustomData(this.dataSpec.customData).build() : loadSpec, plugin, selectedIndex);
    }
}
