/*
 * Gathers the bytes of one chunk for a single stream id. start(id) enables writing only when the
 * id matches, and it sets position to 3 so that a three-byte prefix stays in front: bytes 0 and 1
 * are zero from allocation and byte 2 is 1. append copies data only while writing, and finish ends
 * writing and marks the chunk finished.
 */
package player.extractor;

import com.google.android.exoplayer2.util.Assertions;

import java.util.Arrays;

final class ChunkBuffer {
    private final int streamId;
    private boolean writing;
    private boolean finished;
    public int position;
    public byte[] buffer;

    public ChunkBuffer(int streamId) {
        this.streamId = streamId;
        buffer = new byte[131];
        buffer[2] = 1;
    }

    public final void append(byte[] data, int offset, int limit) {
        if (!writing) {
            return;
        }
        int frameSize = limit - offset;
        // 数据拷贝
        if (buffer.length < position + frameSize) {
            // Grows to twice the needed size; for example, position 100 plus 50 bytes exceeds 131,
            // so the array becomes 300 bytes.
            buffer = Arrays.copyOf(buffer, (position + frameSize) * 2);
        }
        System.arraycopy(data, offset, buffer, position, frameSize);
        position += frameSize;
    }

    public final boolean isFinished() {
        return finished;
    }
    public final boolean finish(int correctionLength) {
        if (!writing) {
            return false;
        }
        // Trims the last correctionLength bytes already appended from the chunk.
        position -= correctionLength;
        writing = false;
        finished = true;
        return true;
    }

    public final void reset() {
        writing = false;
        finished = false;
    }

    public final void start(int streamId) {
        // Calling start again before finish or reset fails this check.
        Assertions.checkState(!writing);
        writing = streamId == this.streamId;
        if (writing) {
            position = 3;
            finished = false;
        }
    }
}
