/*
 * Reads length-prefixed integers in which the highest set bit of the first byte gives the total
 * byte count, 1 to 8. readVarint reads the first byte and sets state to 1, then reads the rest and
 * sets state back to 0. If reading the rest throws, state stays 1, so the next call skips straight
 * to the remaining bytes and reuses the stored length. reset returns to a fresh first byte.
 * getLength reports the byte count of the integer most recently started.
 */
package app.ebml;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.ExtractorInput;

import java.io.IOException;

final class VarintReader {
    // Single Variable Integer Length Support
    private static final long[] LENGTH_MASKS = {
            0b10000000,
            0b01000000,
            0b00100000,
            0b00010000,
            0b00001000,
            0b00000100,
            0b00000010,
            0b00000001,
    };

    private final byte[] scratch;

    private int length;
    private int state;

    public VarintReader() {
        this.scratch = new byte[8];
    }

    /**
     * Scans from the top bit down and returns the 1-based position of the first set bit. For
     * example 0x21 first matches 0x20 at index 2, giving length 3. A zero byte returns -1.
     */
    public static int findLengthMask(int value) {
        for (int i = 0; i < LENGTH_MASKS.length; i++) {
            if ((value & LENGTH_MASKS[i]) != 0l) {
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * Big-endian decode of the first length bytes, optionally clearing the marker bit first.
     * Example: {0x41, 0x02} with length 2 gives 0x0102 = 258 with removeMask, or 0x4102 without
     * it. length must be 1 to 8.
     */
    public static long decodeValue(byte[] content, int length, boolean removeMask) {
        long value = content[0] & 0xFF;
        if (removeMask) {
            value &= ~LENGTH_MASKS[length - 1];
        }
        for (int i = 1; i < length; i++) {
            value <<= 8;
            value |= (content[i] & 0xFF);
        }
        return value;
    }

    public final int getLength() {
        return this.length;
    }

    public final long readVarint(ExtractorInput input, boolean exposeCode, boolean removeMask, int maxLength) throws IOException {
        // 0 = read header
        // 1 = read remaining
        if (this.state == 0) {
            // The flag is passed as the allowEndOfInput argument: a clean end before the first
            // byte returns the RESULT_END_OF_INPUT constant, which callers must tell apart from
            // decoded values.
            if (!input.readFully(this.scratch, 0, 1, exposeCode)) return C.RESULT_END_OF_INPUT;

            this.length = findLengthMask(this.scratch[0] & 0xFF);
            if (this.length == -1) throw new IllegalStateException("No valid varint length mask found");

            this.state = 1;
        }

        // Check if we are able to read the full length of the varint based on the max length
        if (this.length > maxLength) {
            this.state = 0;
            return C.RESULT_MAX_LENGTH_EXCEEDED;
        }

        // A one-byte integer is already complete in scratch[0].
        if (this.length != 1) input.readFully(this.scratch, 1, this.length - 1);
        this.state = 0;
        return decodeValue(this.scratch, this.length, removeMask);
    }

    public final void reset() {
        this.state = 0;
        this.length = 0;
    }
}
