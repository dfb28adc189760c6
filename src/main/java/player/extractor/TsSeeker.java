/*
 * Seeks by binary search over the byte range, using pack headers to read times at candidate
 * positions. TimestampSearcher peeks up to 20000 bytes from the current peek position and scans
 * for pack start codes. It reads each pack's SCR through PtsReader, adjusts it, and compares it
 * with the target. That comparison yields an overestimate, a found position or an underestimate,
 * which steers the next probe. onSeekFinished frees the scratch buffer between seeks.
 */
package player.extractor;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.TimestampAdjuster;
import com.google.android.exoplayer2.util.Util;

import com.google.android.exoplayer2.extractor.BinarySearchSeeker;
import com.google.android.exoplayer2.extractor.ExtractorInput;

import java.io.IOException;

final class TsSeeker extends BinarySearchSeeker {

    public TsSeeker(TimestampAdjuster timestampAdjuster, long durationUs, long streamLength) {
        // The time bounds are 0 and durationUs + 1; the byte range is 0 to streamLength.
        super(new BinarySearchSeeker.DefaultSeekTimestampConverter(), new TimestampSearcher(timestampAdjuster), durationUs, 0, durationUs + 1, 0, streamLength, 188, 1000);
    }

    private static final class TimestampSearcher implements BinarySearchSeeker.TimestampSeeker {

        private final TimestampAdjuster timestampAdjuster;
        private final ParsableByteArray scratch;

        TimestampSearcher(TimestampAdjuster timestampAdjuster) {
            this.timestampAdjuster = timestampAdjuster;
            this.scratch = new ParsableByteArray();
        }

        @Override
        public BinarySearchSeeker.TimestampSearchResult searchForTimestamp(ExtractorInput input, long targetTimestamp) throws IOException {
            // Offsets inside the buffer are relative, so each result adds initialPosition to give
            // an absolute stream position.
            long initialPosition = input.getPeekPosition();
            int bytesToSearch = (int) Math.min(20000, input.getLength() - initialPosition);
            ParsableByteArray buffer = this.scratch;
            buffer.reset(bytesToSearch);
            input.peekFully(buffer.getData(), 0, bytesToSearch);
            long startTime = C.TIME_UNSET;
            // headPackStartOffset marks where scanning resumed after the last pack.
            // tailPackEndOffset marks the spot just after the SCR of the last pack timed at or
            // before the target.
            int headPackStartOffset = -1;
            int tailPackEndOffset = -1;
            while (buffer.bytesLeft() >= 4) {
                // 442 is the pack start code
                if (TsSeeker.readInt(buffer.getData(), buffer.getPosition()) != 442) {
                    buffer.skipBytes(1);
                    continue;
                }

                buffer.skipBytes(4);
                long pesScrByte = PtsReader.readScrValue(buffer);
                if (pesScrByte != C.TIME_UNSET) {
                    long adjustedScrByte = this.timestampAdjuster.adjustTsTimestamp(pesScrByte);
                    // The first time past the target decides the result. With no earlier time, the
                    // whole window is too late, so the search is told to look earlier. Otherwise
                    // the target lies between the previous pack and this one, so the spot after
                    // the previous SCR is returned.
                    if (adjustedScrByte > targetTimestamp) {
                        if (startTime == C.TIME_UNSET) {
                            return BinarySearchSeeker.TimestampSearchResult.overestimatedResult(adjustedScrByte, initialPosition);
                        }
                        return BinarySearchSeeker.TimestampSearchResult.targetFoundResult(initialPosition + tailPackEndOffset);
                    }
                    // Adjusted times are in microseconds, so this accepts packs up to 0.1 s before
                    // the target. For example, with a target of 5000000, a time of 4950000 is
                    // returned as found, while a time of 4800000 is recorded and the scan goes on.
                    if (100000 + adjustedScrByte > targetTimestamp) {
                        return BinarySearchSeeker.TimestampSearchResult.targetFoundResult(initialPosition + buffer.getPosition());
                    }
                    tailPackEndOffset = buffer.getPosition();
                    startTime = adjustedScrByte;
                }
                int afterScrIndex = buffer.limit();
                // Skips the rest of the current pack
                skipPack:
                {
                    // The pack header needs ten more bytes. The low three bits of the tenth byte
                    // give how many further bytes to skip; for example, 0xFA gives 2. A short
                    // buffer moves to the limit, which ends the scan.
                    if (buffer.bytesLeft() < 10) {
                        buffer.setPosition(afterScrIndex);
                    } else {
                        buffer.skipBytes(9);
                        int skipByte = buffer.readUnsignedByte() & 0x07;
                        if (buffer.bytesLeft() < skipByte) {
                            buffer.setPosition(afterScrIndex);
                        } else {
                            buffer.skipBytes(skipByte);
                            if (buffer.bytesLeft() >= 4) {
                                // 443 is the system header start code
                                if (TsSeeker.readInt(buffer.getData(), buffer.getPosition()) == 443) {
                                    buffer.skipBytes(4);
                                    int systemHeaderLength = buffer.readUnsignedShort();
                                    if (buffer.bytesLeft() < systemHeaderLength) {
                                        buffer.setPosition(afterScrIndex);
                                        break skipPack;
                                    }
                                    buffer.skipBytes(systemHeaderLength);
                                }

                                // Skips the packets that follow within this pack, each made of a
                                // four-byte code whose top 24 bits equal 1 and a two-byte length.
                                // The loop stops at the next pack or a 441 code, or at any other
                                // bytes, which the outer loop then scans byte by byte.
                                while (buffer.bytesLeft() >= 4) {
                                    int startCodeOrPacketType = TsSeeker.readInt(buffer.getData(), buffer.getPosition());
                                    if (startCodeOrPacketType == 442 || startCodeOrPacketType == 441) {
                                        break;
                                    }
                                    if ((startCodeOrPacketType >>> 8) != 1) {
                                        break;
                                    }
                                    buffer.skipBytes(4);
                                    if (buffer.bytesLeft() < 2) {
                                        buffer.setPosition(afterScrIndex);
                                        break;
                                    }
                                    int packetLength = buffer.readUnsignedShort();
                                    // The length is clamped to the limit, so a packet cut off by
                                    // the window ends the scan.
                                    int skipLength = Math.min(buffer.limit(), buffer.getPosition() + packetLength);
                                    buffer.setPosition(skipLength);
                                }

                            } else {
                                buffer.setPosition(afterScrIndex);
                            }
                        }
                    }
                }
                // Records where the next pack may begin, used if every time found is below the
                // target.
                headPackStartOffset = buffer.getPosition();
            }
            // Every time found was more than 0.1 s early, so the last time and the position after
            // the last pack are reported as an underestimate.
            if (startTime != C.TIME_UNSET) {
                return BinarySearchSeeker.TimestampSearchResult.underestimatedResult(startTime, initialPosition + headPackStartOffset);
            }
            return BinarySearchSeeker.TimestampSearchResult.NO_TIMESTAMP_IN_RANGE_RESULT;
        }

        @Override
        public void onSeekFinished() {
            // Drops the scratch array so the up to 20000 peeked bytes are not held after the seek.
            this.scratch.reset(Util.EMPTY_BYTE_ARRAY);
        }
    }

    // Reads a big-endian 32-bit integer
    static int readInt(byte[] data, int offset) {
        // Masking each byte with 0xFF stops sign extension; for example, bytes 00 00 01 BA give
        // 0x1BA, which is 442.
        return (0xFF & data[offset]) << 24
                | (0xFF & data[offset + 1]) << 16
                | (0xFF & data[offset + 2]) << 8
                | (0xFF & data[offset + 3]);
    }
}
