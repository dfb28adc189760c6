package com.google.android.exoplayer2.util;

import java.nio.charset.Charset;

/**
 * Reads and writes bits most significant first. bytePosition and bitPosition form the cursor, with
 * bitPosition in 0..7. limit is exclusive, and the cursor may sit at limit only when byte-aligned.
 */
public final class BitReader {

    public byte[] data;
    private int bytePosition;
    private int bitPosition;
    private int limit;

    public BitReader() {
        data = Util.EMPTY_BYTE_ARRAY;
    }

    public BitReader(byte[] data) {
        this(data, data.length);
    }

    public BitReader(byte[] data, int limit) {
        this.data = data;
        this.limit = limit;
    }

    public void setData(ParsableByteArray byteBuffer) {
        this.setData(byteBuffer.getData(), byteBuffer.limit());
        this.setBitOffset(byteBuffer.getPosition() * 8);
    }
    /**
     * Sets the data from which this instance will read bits.
     *
     * @param data The data from which this instance will read bits.
     */
    public void setData(byte[] data) {
        setData(data, data.length);
    }

    /**
     * Sets the data from which this instance will read bits.
     *
     * @param data The data from which this instance will read bits.
     * @param limit The limit (exclusive) of the data.
     */
    public void setData(byte[] data, int limit) {
        this.data = data;
        bytePosition = 0;
        bitPosition = 0;
        this.limit = limit;
    }

    /**
     * Returns the number of bits between the current read position and the end.
     *
     * @return The number of bits left.
     */
    public int bitsLeft() {
        // e.g. limit 10 at byte 3, bit 5 leaves (10 - 3) * 8 - 5 = 51 bits.
        return ((limit - bytePosition) * 8) - bitPosition;
    }

    /**
     * Sets the reading offset in bits.
     *
     * @param position The position to read from in bits.
     */
    public void setBitOffset(int position) {
        // e.g. 19 gives byte 2, bit 3.
        bytePosition = position / 8;
        bitPosition = position - (bytePosition * 8);
        assertValidState();
    }

    /**
     * Returns the byte position in the buffer. i.e. position in bits divided by 8.
     *
     * <p>Asserts if not aligned on a byte boundary.
     *
     * @return the byte position.
     */
    public int getBytePosition() {
        Assertions.checkState(bitPosition == 0);
        return bytePosition;
    }

    /**
     * Returns the current reading position in bits.
     *
     * @return The position in bits.
     */
    public int getPosition() {
        return bytePosition * 8 + bitPosition;
    }

    /**
     * Reads the next bit as a boolean value.
     *
     * @return The next bit as a boolean value.
     */
    public boolean readBit() {
        // 0x80 >> bitPosition picks bits from the most significant end.
        boolean returnValue = (data[bytePosition] & (0x80 >> bitPosition)) != 0;
        advanceBit();
        return returnValue;
    }

    public void advanceBit() {
        bitPosition++;
        if (bitPosition == 8) {
            bitPosition = 0;
            bytePosition++;
        }

        assertValidState();
    }

    public long readBitsLong(int numBits) {
        if(numBits <= 32) {
            return Util.toUnsignedLong(readBits(numBits));
        }

        // The high numBits - 32 bits are read first, then the low 32.
        return Util.toLong(readBits(numBits-32), readBits(32));
    }


    /**
     * Skips the specified number of bytes.
     *
     * <p>Asserts if the current position is not byte-aligned.
     *
     * @param bytes The number of bytes to be skipped.
     */
    public void skipBytes(int bytes) {
        Assertions.checkState(bitPosition == 0);
        bytePosition += bytes;
        assertValidState();
    }

    /**
     * Skips the specified number of bits.
     *
     * @param numBits The number bits to skip.
     */
    public void skipBits(int numBits) {
        // e.g. bit 6 plus 11 bits moves one whole byte, and bit 9 then carries into the next byte
        // as bit 1.
        int numBytes = numBits / 8;
        bytePosition += numBytes;
        bitPosition += numBits - (numBytes * 8);
        if (bitPosition > 7) {
            bytePosition++;
            bitPosition -= 8;
        }
        assertValidState();
    }

    /**
     * Aligns the read position with the next byte boundary.
     */
    public void byteAlign() {
        if (bitPosition == 0) {
            return;
        }
        bitPosition = 0;
        bytePosition++;
        assertValidState();
    }

    /**
     * Reads bits into an array.
     *
     * @param buffer The array into which bits are read.
     * @param offset The first index of {@code buffer} into which bits are read.
     * @param bitCount The number of bits to read.
     */
    public void readBitsToArray(byte[] buffer, int offset, int bitCount) {
        int byteCount = bitCount >> 3;
        for (int i = offset; i < offset + byteCount; i++) {
            // Each output byte joins the rest of the current byte with the top of the next one;
            // when aligned, the second term shifts to zero.
            buffer[i] = (byte) ((data[bytePosition++] << bitPosition)
                    | ((data[bytePosition] & 0xFF) >> (8 - bitPosition)));
        }
        int remainderBits = bitCount & 0x7;
        if (remainderBits == 0) {
            return;
        }
        // Clears the top remainderBits bits of the last byte and keeps its lower bits.
        buffer[offset + byteCount] &= 0xFF >> remainderBits;
        if (bitPosition + remainderBits > 8) {
            buffer[offset + byteCount] |= (data[bytePosition++] & 0xFF) << bitPosition;
            bitPosition -= 8;
        }
        bitPosition += remainderBits;
        buffer[offset + byteCount] |= (byte) ((data[bytePosition] & 0xFF) >> (8 - bitPosition)
                << (8 - remainderBits));
        if (bitPosition == 8) {
            bitPosition = 0;
            bytePosition++;
        }
        assertValidState();
    }

    /**
     * Reads up to 32 bits and returns their value.
     *
     * @param numBits The number of bits to read. This value must be between 0 and 32 inclusive.
     * @return The read value.
     */
    public int readBits(int numBits) {
        // Reading 0 bits leaves the cursor unchanged.
        if (numBits == 0) {
            return 0;
        }

        int returnValue = 0;

        bitPosition += numBits;
        // e.g. bit 3 and 10 bits: 5 bits come from this byte shifted left by 5, then the top 5
        // bits of the next byte. The mask below trims the bits before the start.
        while (bitPosition > 8) {
            bitPosition -= 8;
            returnValue |= (data[bytePosition++] & 0xFF) << bitPosition;
        }

        returnValue |= (data[bytePosition] & 0xFF) >> (8 - bitPosition);

        // For numBits 32 the shift is 0 and all bits are kept.
        returnValue &= 0xFFFFFFFF >>> (32 - numBits);
        if (bitPosition == 8) {
            bitPosition = 0;
            bytePosition++;
        }

        assertValidState();
        return returnValue;
    }

    /**
     * Sets the value of the next {@code numBits} to {@code value}.
     *
     * @param value The value to write.
     * @param numBits Number of bits to write.
     */
    public void writeBits(int value, int numBits) {
        // For 32 bits the shift would wrap, so the value is used as it is.
        if (numBits < 32) {
            value &= (1 << numBits) - 1;
        }
        int remainingBitsToRead = numBits;
        int toStore = Math.min(8 - bitPosition, remainingBitsToRead);
        int bitsToNotTouch = 8 - bitPosition - toStore;
        // The mask keeps the bits before bitPosition and after the written field, e.g. bit 2 with
        // 3 bits gives 0xC7 in the low byte.
        int mask = (1 << bitsToNotTouch) - 1;
        mask |= 0xFF00 >> bitPosition;
        data[bytePosition] &= mask;
        int bitsToWriteNow = value >>> (remainingBitsToRead - toStore);
        data[bytePosition] |= bitsToWriteNow << bitsToNotTouch;

        int currentByte = bytePosition + 1;
        remainingBitsToRead -= toStore;
        while (remainingBitsToRead > 8) {
            data[currentByte++] = (byte) (value >>> (remainingBitsToRead - 8));
            remainingBitsToRead -= 8;
        }

        bitsToNotTouch = 8 - remainingBitsToRead;
        data[currentByte] &= (1 << bitsToNotTouch) - 1;
        int wBits = value & ((1 << remainingBitsToRead) - 1);
        data[currentByte] |= wBits << bitsToNotTouch;

        // The writes above don't move the cursor; this advances past the written bits.
        skipBits(numBits);
        assertValidState();
    }

    /**
     * Reads the next {@code length} bytes as a {@link String}.
     *
     * @return The read String.
     */
    public String readString(int length, Charset charset) {
        byte[] value = new byte[length];
        readBytes(value, 0, length);

        return new String(value, charset);
    }

    /**
     * Reads {@code length} bytes into {@code buffer} at {@code offset}.
     *
     * <p>Must be called when the reader is byte aligned.
     *
     * @param buffer The array to read bytes into.
     * @param offset The index in the array to start at.
     * @param length The number of bytes to read.
     */
    public void readBytes(byte[] buffer, int offset, int length) {
        Assertions.checkState(bitPosition == 0);
        System.arraycopy(data, bytePosition, buffer, offset, length);
        bytePosition += length;
        assertValidState();
    }

    /**
     * Asserts the reader is in a valid state. That is {@code bytePosition} and {@code bitPosition}
     * are in valid ranges.
     */
    private void assertValidState() {
        // Reading exactly up to limit is allowed, but not a partial byte past it.
        Assertions.checkState(bytePosition >= 0 && (bytePosition < limit
                || (bytePosition == limit && bitPosition == 0)));
    }

}
