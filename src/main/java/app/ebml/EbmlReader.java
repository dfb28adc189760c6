/*
 * Checks whether the input starts with a recognisable header by scanning a bounded window for a
 * fixed 4-byte marker. It then reads a length-prefixed size after the marker and walks the child
 * entries that follow, each an id, a size and a skipped payload. It accepts only when those
 * entries end exactly where the declared size says the header body ends. The field bytesRead is
 * shared by sniff and readVint as a running count of consumed bytes, so sniff must set it before
 * readVint adds to it.
 */
package app.ebml;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.ExtractorInput;

import com.google.android.exoplayer2.util.ParsableByteArray;

import java.io.IOException;

final class EbmlReader {

    /**
     * Eight bytes hold either the four marker bytes or one length-prefixed integer: its first byte
     * plus up to seven extra bytes.
     */
    private final ParsableByteArray scratch;
    /**
     * Bytes consumed since sniff started; readVint adds the length of each integer it reads.
     */
    private int bytesRead;

    public EbmlReader() {
        this.scratch = new ParsableByteArray(8);
    }

    /**
     * The number of leading zero bits in the first byte gives the count of extra bytes; that
     * marker bit is cleared and the extra bytes are appended big-endian. Example: first byte 0x42
     * stops at mask 0x40 with one extra byte and leaves 0x02; a next byte of 0x10 gives 0x0210 =
     * 528, and bytesRead grows by 2.
     */
    private long readVint(ExtractorInput extractorInput) throws IOException {
        extractorInput.readFully(this.scratch.getData(), 0, 1);
        int value = this.scratch.getData()[0] & 255;
        // A zero first byte has no marker bit, and the loop below would never end on it, so the
        // sentinel is returned and bytesRead is left unchanged.
        if (value == 0) {
            return Long.MIN_VALUE;
        }
        int mask = 128;
        int extraBytes = 0;
        while ((value & mask) == 0) {
            mask >>= 1;
            extraBytes += 1;
        }
        value &= ~mask;
        extractorInput.readFully(this.scratch.getData(), 1, extraBytes);
        for (int i = 0; i < extraBytes; i++) {
            value = ((value << 8) + (this.scratch.getData()[i + 1] & 255));
        }
        this.bytesRead += extraBytes + 1;
        return value;
    }

    public final boolean sniff(ExtractorInput extractorInput) throws IOException {
        long length = extractorInput.getLength();
        // The search window is 1024 bytes when the length is unknown or larger than that,
        // otherwise the whole input.
        int bytesToSearch = ((length == C.LENGTH_UNSET || length > 1024) ? 1024 : (int)length);
        extractorInput.readFully(this.scratch.getData(), 0, 4);
        // Reads the first four bytes as an unsigned big-endian value.
        long value = this.scratch.readUnsignedInt();
        this.bytesRead = 4;
        while (value != 440786851) {
            this.bytesRead += 1;
            // Gives up once the end of the rolling window reaches the search limit without a
            // match.
            if (this.bytesRead == bytesToSearch) {
                return false;
            }
            extractorInput.readFully(this.scratch.getData(), 0, 1);
            // The mask keeps bits 8 to 31 of the shifted value, which drops the oldest byte; the
            // new byte then fills the low 8 bits, so value always holds the last four bytes read.
            value = (value << 8) & 0xFFFFFF00L | (this.scratch.getData()[0] & 255);
        }
        long size = this.readVint(extractorInput);
        // The position right after the size field, which is where the header body starts.
        long sizeLength = this.bytesRead;
        if (size != Long.MIN_VALUE) {
            // When the input length is known, the body must end before the end of the input.
            if (length == C.LENGTH_UNSET || sizeLength + size < length) {
                while (this.bytesRead < sizeLength + size) {
                    // Each child starts with an id; a zero first byte makes the whole sniff fail.
                    if (this.readVint(extractorInput) == Long.MIN_VALUE) {
                        return false;
                    }
                    long varsize = this.readVint(extractorInput);
                    // The Long.MIN_VALUE sentinel is negative, so it fails here, as does any size
                    // too large to skip with an int.
                    if (varsize < 0 || varsize > Integer.MAX_VALUE) {
                        return false;
                    }
                    if (varsize != 0) {
                        // Forward varsize amount of content
                        int skip = (int)varsize;
                        extractorInput.skipFully(skip);
                        this.bytesRead += skip;
                    }
                }
                // Overshooting the declared end also fails, not just falling short of it.
                return this.bytesRead == sizeLength + size;
            }
            return false;
        }
        return false;
    }
}
