/*
 * Turns each section payload into a single sample on a metadata track. init must run first: it
 * stores the timestamp adjuster, registers the track, and emits a format carrying the given MIME
 * type. consume drops data until the adjuster reports both a last adjusted time and an offset. It
 * updates the format's subsampleOffsetUs whenever that offset changes, then writes every remaining
 * byte as one key-frame sample at the last adjusted time.
 */
package player.extractor;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.TimestampAdjuster;
import com.google.android.exoplayer2.util.Util;

import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.extractor.ts.SectionPayloadReader;
import com.google.android.exoplayer2.extractor.ts.TsPayloadReader;

public final class TrackSink implements SectionPayloadReader {

    private TimestampAdjuster timestampAdjuster;
    private Format format;
    private TrackOutput trackOutput;

    public TrackSink(String sampleMimeType) {
        format = new Format.Builder().setSampleMimeType(sampleMimeType).build();
    }

    @Override
    public final void init(TimestampAdjuster timestampAdjuster, ExtractorOutput extractorOutput, TsPayloadReader.TrackIdGenerator idGenerator) {
        this.timestampAdjuster = timestampAdjuster;
        // A new id must be generated before getTrackId returns a valid id for this reader.
        idGenerator.generateNewId();
        // C.TRACK_TYPE_METADATA is passed as the track type unchanged.
        this.trackOutput = extractorOutput.track(idGenerator.getTrackId(), C.TRACK_TYPE_METADATA);
        this.trackOutput.format(this.format);
    }

    @Override
    public final void consume(ParsableByteArray data) {
        Assertions.checkStateNotNull(this.timestampAdjuster);
        Util.castNonNull(this.trackOutput);
        long pesTimeUs = this.timestampAdjuster.getLastAdjustedTimestampUs();
        long klvTimeUs = this.timestampAdjuster.getTimestampOffsetUs();
        // Returns without reading the data, so sections that arrive before timing is known are
        // dropped.
        if (pesTimeUs == C.TIME_UNSET || klvTimeUs == C.TIME_UNSET) {
            return;
        }
        Format currentFormat = this.format;
        // The format is rebuilt and sent again only on a change. For example, if the offset moves
        // from 0 to 1000000, one new format is emitted and later samples share it.
        if (klvTimeUs != currentFormat.subsampleOffsetUs) {
            this.format = currentFormat.buildUpon().setSubsampleOffsetUs(klvTimeUs).build();
            this.trackOutput.format(this.format);
        }
        // All remaining bytes form a single sample timed at pesTimeUs with flags C.BUFFER_FLAG_KEY_FRAME.
        int sampleSize = data.bytesLeft();
        this.trackOutput.sampleData(data, sampleSize);
        this.trackOutput.sampleMetadata(pesTimeUs, C.BUFFER_FLAG_KEY_FRAME, sampleSize, 0, null);
    }
}
