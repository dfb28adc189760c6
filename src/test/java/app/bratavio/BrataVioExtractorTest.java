/*
 * Builds a motion photo in memory: a JPEG whose XMP names an embedded MP4 of known length. The
 * test drives BrataVioExtractor over it, opening a fresh input wherever the extractor seeks, until
 * it reports end of input. It then checks that the first seek lands where the MP4 starts. It also
 * checks that the first format carries MotionPhotoMetadata with the video's offset, size and
 * timestamp from the XMP. Robolectric supplies android.net.Uri for the data specs.
 */
package app.bratavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.extractor.DefaultExtractorInput;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.metadata.mp4.MotionPhotoMetadata;
import com.google.android.exoplayer2.upstream.ByteArrayDataSource;
import com.google.android.exoplayer2.upstream.DataReader;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.util.ParsableByteArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BrataVioExtractorTest {

    /**
     * The %d is filled with the MP4's byte length, which the asserted videoSize and start offset
     * rely on; 1500 is the timestamp asserted at the end.
     */
    private static final String XMP = "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
            + "<rdf:Description Camera:MotionPhoto=\"1\" Camera:MotionPhotoPresentationTimestampUs=\"1500\"><Container:Directory><rdf:Seq>"
            + "<rdf:li><Container:Item Item:Mime=\"image/jpeg\" Item:Semantic=\"Primary\" Item:Length=\"0\" Item:Padding=\"0\"/></rdf:li>"
            + "<rdf:li><Container:Item Item:Mime=\"video/mp4\" Item:Semantic=\"MotionPhoto\" Item:Length=\"%d\" Item:Padding=\"0\"/></rdf:li>"
            + "</rdf:Seq></Container:Directory></rdf:Description></rdf:RDF></x:xmpmeta>";

    private static void segment(ByteArrayOutputStream out, int marker, byte[] payload) {
        out.write(0xFF);
        out.write(marker);
        // The big-endian segment length counts its own two bytes; write(int) keeps only the low
        // byte, so an 8-byte payload gives 0x00 0x0A. Payloads over 65533 bytes do not fit.
        out.write((payload.length + 2) >> 8);
        out.write(payload.length + 2);
        out.write(payload, 0, payload.length);
    }

    /** A JPEG (Exif and XMP APP1 segments, start of scan, 300 bytes of scan) followed by an MP4 of ftyp and free boxes. */
    private static byte[] motionPhoto(byte[] mp4) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xFF);
        out.write(0xD8);
        segment(out, 0xE1, new byte[] {'E', 'x', 'i', 'f', 0, 0, 'M', 'M'});
        // The XMP APP1 payload is the namespace string and its NUL terminator, followed by the
        // XML.
        byte[] xmp = ("http://ns.adobe.com/xap/1.0/\0" + String.format(XMP, mp4.length)).getBytes(StandardCharsets.UTF_8);
        segment(out, 0xE1, xmp);
        // The start-of-scan segment carries 300 zero bytes, and the MP4 follows them directly.
        segment(out, 0xDA, new byte[300]);
        out.write(mp4, 0, mp4.length);
        return out.toByteArray();
    }

    @Test
    public void readsTheImageTrackAndHandsTheEmbeddedVideoToTheMp4Extractor() throws IOException {
        // A 16-byte ftyp box (brand isom, minor version 0) and an 8-byte free box, 24 bytes in
        // all.
        byte[] mp4 = {0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 0, 0, 0, 0, 0, 8, 'f', 'r', 'e', 'e'};
        byte[] data = motionPhoto(mp4);
        // Given the 24-byte MP4, the video starts at data.length - 24.
        long videoStart = data.length - mp4.length;
        RecordingOutput output = new RecordingOutput();
        BrataVioExtractor extractor = new BrataVioExtractor();
        assertTrue(extractor.sniff(input(data, 0)));

        extractor.init(output);
        PositionHolder holder = new PositionHolder();
        long position = 0;
        List<Long> seeks = new ArrayList<>();
        int result = Extractor.RESULT_CONTINUE;
        // The cap of 100 steps ends the test instead of hanging if the extractor never reaches end
        // of input. Each step opens a new input at the current position, as a seek requires.
        for (int step = 0; step < 100 && result != Extractor.RESULT_END_OF_INPUT; step++) {
            DefaultExtractorInput input = input(data, position);
            result = extractor.read(input, holder);
            // RESULT_CONTINUE keeps reading the same input; only a seek or end of input leaves
            // this loop.
            while (result == Extractor.RESULT_CONTINUE) {
                result = extractor.read(input, holder);
            }
            if (result == Extractor.RESULT_SEEK) {
                seeks.add(holder.position);
                position = holder.position;
            }
        }

        // If no seek was made, get(0) throws and the test fails.
        assertEquals(videoStart, (long) seeks.get(0));
        // RecordingOutput serves every track with one list, so index 0 is the first format any
        // track reported.
        Format image = output.formats.get(0);
        assertEquals("image/jpeg", image.containerMimeType);
        MotionPhotoMetadata metadata = (MotionPhotoMetadata) image.metadata.get(0);
        assertEquals(videoStart, metadata.videoStartPosition);
        assertEquals(mp4.length, metadata.videoSize);
        assertEquals(1500, metadata.photoPresentationTimestampUs);
    }

    private static DefaultExtractorInput input(byte[] data, long position) throws IOException {
        ByteArrayDataSource source = new ByteArrayDataSource(data);
        source.open(new DataSpec.Builder().setUri(Uri.EMPTY).setPosition(position).build());
        // The input is told its start position and the full data length, so positions stay
        // absolute within the file.
        return new DefaultExtractorInput(source, position, data.length);
    }

    /**
     * Acts as the extractor output and as every track. It keeps each format and consumes sample
     * bytes without storing them.
     */
    private static final class RecordingOutput implements ExtractorOutput, TrackOutput {
        final List<Format> formats = new ArrayList<>();

        @Override
        public TrackOutput track(int id, int type) {
            return this;
        }

        @Override
        public void endTracks() {
        }

        @Override
        public void seekMap(SeekMap seekMap) {
        }

        @Override
        public void format(Format format) {
            formats.add(format);
        }

        @Override
        public int sampleData(DataReader input, int length, boolean allowEndOfInput, int sampleDataPart) throws IOException {
            // Returns whatever the reader returns, so a short read or end of input passes straight
            // back.
            return input.read(new byte[length], 0, length);
        }

        @Override
        public void sampleData(ParsableByteArray data, int length, int sampleDataPart) {
            // Skipping advances the buffer as if the bytes had been consumed.
            data.skipBytes(length);
        }

        @Override
        public void sampleMetadata(long timeUs, int flags, int size, int offset, CryptoData cryptoData) {
        }
    }
}
