package player.extractor;

import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.TimestampAdjuster;
import com.google.android.exoplayer2.util.Util;

import media.BinarySearchSeeker;
import media.ExtractorInput;

import java.io.EOFException;
import java.io.InterruptedIOException;

final class TsSeeker extends BinarySearchSeeker {

    public TsSeeker(TimestampAdjuster timestampAdjuster, long durationUs, long streamLength) {
        // The sample-position bounds are durationUs and durationUs + 1; the byte range is 0 to
        // streamLength.
        super(new BinarySearchSeeker.DefaultSeekTimestampConverter(), new TimestampSearcher(timestampAdjuster), durationUs, durationUs + 1, 0, streamLength, 188, 1000);
    }

    private static final class TimestampSearcher implements BinarySearchSeeker.TimestampSeeker {

        private final TimestampAdjuster timestampAdjuster;
        private final ParsableByteArray scratch;

        TimestampSearcher(TimestampAdjuster timestampAdjuster) {
            this.timestampAdjuster = timestampAdjuster;
            this.scratch = new ParsableByteArray();
        }

        @Override
        public BinarySearchSeeker.TimestampSearchResult searchForTimestamp(ExtractorInput input, long targetTimestamp) throws EOFException, InterruptedIOException {
            long initialPosition = input.getPeekPosition();
            // Peeks at most 20000 bytes, fewer near the end of the stream.
            int bytesToSearch = (int) Math.min(20000, input.getLength() - initialPosition);
            ParsableByteArray buffer = this.scratch;
            buffer.d(bytesToSearch);
            input.peekFully(buffer.c(), 0, bytesToSearch);
            long startTime = -9223372036854775807L;
            int headPackStartOffset = -1;
            int tailPackEndOffset = -1;
            // Scans one byte at a time until four bytes read as the pack start code.
            while (buffer.a() >= 4) {
                // 442 is the pack start code
                if (TsSeeker.readInt(buffer.c(), buffer.d()) != 442) {
                    buffer.g(1);
                    continue;
                }

                buffer.g(4);
                long pesScrByte = PtsReader.readScrValue(buffer);
                if (pesScrByte != -9223372036854775807L) {
                    long adjustedScrByte = this.timestampAdjuster.b(pesScrByte);
                    // If the first pack found is already past the target, the target lies before
                    // this window. Otherwise the seek lands at the offset saved from the previous
                    // pack.
                    if (adjustedScrByte > targetTimestamp) {
                        if (startTime == -9223372036854775807L) {
                            return BinarySearchSeeker.TimestampSearchResult.overestimatedResult(adjustedScrByte, initialPosition);
                        }
                        return BinarySearchSeeker.TimestampSearchResult.targetFoundResult(initialPosition + tailPackEndOffset);
                    }
                    // Within 100000 of the target counts as found. For example, with target 500000
                    // an adjusted SCR of 450000 stops here, but 350000 is kept as startTime and
                    // the scan continues.
                    if (100000 + adjustedScrByte > targetTimestamp) {
                        return BinarySearchSeeker.TimestampSearchResult.targetFoundResult(initialPosition + buffer.d());
                    }
                    tailPackEndOffset = buffer.d();
                    startTime = adjustedScrByte;
                }
                // Every path that runs short of bytes falls back to afterScrIndex.
                int afterScrIndex = buffer.e();
                // Skips the rest of the current pack
                skipPack:
                {
                    if (buffer.a() < 10) {
                        buffer.f(afterScrIndex);
                    } else {
                        buffer.g(9);
                        // Only the low three bits are a count, so 0 to 7 bytes are skipped.
                        int skipByte = buffer.w() & 0x07;
                        if (buffer.a() < skipByte) {
                            buffer.f(afterScrIndex);
                        } else {
                            buffer.g(skipByte);
                            if (buffer.a() >= 4) {
                                // 443 is the system header start code
                                if (TsSeeker.readInt(buffer.c(), buffer.d()) == 443) {
                                    buffer.g(4);
                                    int systemHeaderLength = buffer.C();
                                    if (buffer.a() < systemHeaderLength) {
                                        buffer.f(afterScrIndex);
                                        break skipPack;
                                    }
                                    buffer.g(systemHeaderLength);
                                }

                                while (buffer.a() >= 4) {
                                    int startCodeOrPacketType = TsSeeker.readInt(buffer.c(), buffer.d());
                                    if (startCodeOrPacketType == 442 || startCodeOrPacketType == 441) {
                                        break;
                                    }
                                    // Stops at anything whose top three bytes are not 0x000001.
                                    if ((startCodeOrPacketType >>> 8) != 1) {
                                        break;
                                    }
                                    buffer.g(4);
                                    if (buffer.a() < 2) {
                                        buffer.f(afterScrIndex);
                                        break;
                                    }
                                    int packetLength = buffer.C();
                                    // Clamped so an oversized packetLength cannot move past the
                                    // bound saved in afterScrIndex.
                                    int skipLength = Math.min(buffer.e(), buffer.d() + packetLength);
                                    buffer.f(skipLength);
                                }

                            } else {
                                buffer.f(afterScrIndex);
                            }
                        }
                    }
                }
                headPackStartOffset = buffer.d();
            }
            // Every pack seen was below the target, so the search reports the last SCR and where
            // the next pack begins.
            if (startTime != -9223372036854775807L) {
                return BinarySearchSeeker.TimestampSearchResult.underestimatedResult(startTime, initialPosition + headPackStartOffset);
            }
            return BinarySearchSeeker.TimestampSearchResult.NO_TIMESTAMP_IN_RANGE_RESULT;
        }

        @Override
        public void onSeekFinished() {
            this.scratch.a(Util.f);
        }
    }

    // Reads a big-endian 32-bit integer
    static int readInt(byte[] data, int offset) {
        // For example, bytes 0x00 0x00 0x01 0xBA give 442.
        return (0xFF & data[offset]) << 24
                | (0xFF & data[offset + 1]) << 16
                | (0xFF & data[offset + 2]) << 8
                | (0xFF & data[offset + 3]);
    }
}
