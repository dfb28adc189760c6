/*
 * Tests that EbmlReader.sniff accepts an EBML header found after leading bytes only when its first
 * child fits inside the body size the header declares, and refuses bytes that carry no header id.
 */
package app.ebml;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.exoplayer2.extractor.DefaultExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.upstream.ByteArrayDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EbmlReaderTest {

    /**
     * The source is opened before it is wrapped, and the input's length is the array length, so
     * sniffing reads exactly these bytes from position 0.
     */
    private static ExtractorInput input(byte[] data) throws IOException {
        ByteArrayDataSource source = new ByteArrayDataSource(data);
        source.open(new DataSpec(Uri.EMPTY));
        return new DefaultExtractorInput(source, 0, data.length);
    }

    /** Two junk bytes, the EBML header id, a body of bodySize and one child of 4 bytes. */
    private static byte[] header(int bodySize) {
        // (byte) (0x80 | bodySize) is a one-byte EBML size: the top bit marks the one-byte width
        // and the low bits hold the size, so header(4) gives 0x84. The child is id 0x42 0x86, size
        // byte 0x81 (one data byte), then 0x01, which makes four bytes; the trailing 0x00 lies
        // outside the body.
        return new byte[] {0, 0, 0x1A, 0x45, (byte) 0xDF, (byte) 0xA3, (byte) (0x80 | bodySize),
                0x42, (byte) 0x86, (byte) 0x81, 0x01, 0x00};
    }

    @Test
    public void sniffAcceptsAHeaderWhoseChildrenFillItsBody() throws IOException {
        assertTrue(new EbmlReader().sniff(input(header(4))));
        // A child that runs past the declared body is refused.
        assertFalse(new EbmlReader().sniff(input(header(3))));
        // Eight bytes that never contain the header id are refused.
        assertFalse(new EbmlReader().sniff(input(new byte[] {0, 1, 2, 3, 4, 5, 6, 7})));
    }

    @Test
    public void sniffFindsTheHeaderAfterNonzeroLeadingBytes() throws IOException {
        byte[] data = header(4);
        // Only byte 0 changes, so the header still starts at offset 2, but the leading bytes are
        // no longer all zeros.
        data[0] = 0x7F;
        assertTrue(new EbmlReader().sniff(input(data)));
    }
}
