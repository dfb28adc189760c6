package player.extractor;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.util.ParsableByteArray;

/** Reads the system clock reference of an MPEG program stream pack header. */
final class PtsReader {

    private PtsReader() {}

    /**
     * Returns the SCR of the pack header at the buffer's position (just past the pack start code),
     * or {@link C#TIME_UNSET} when fewer than 9 bytes are left or a marker bit is wrong. The
     * position is left unchanged.
     */
    public static long readScrValue(ParsableByteArray packetBuffer) {
        if (packetBuffer.bytesLeft() < 9) {
            return C.TIME_UNSET;
        }
        byte[] scr = new byte[9];
        int position = packetBuffer.getPosition();
        packetBuffer.readBytes(scr, 0, 9);
        packetBuffer.setPosition(position);
        if ((scr[0] & 0xC4) != 0x44 || (scr[2] & 0x04) != 0x04 || (scr[4] & 0x04) != 0x04
                || (scr[5] & 0x01) != 0x01 || (scr[8] & 0x03) != 0x03) {
            return C.TIME_UNSET;
        }
        return ((scr[0] & 0x38L) >> 3) << 30
                | (scr[0] & 0x03L) << 28
                | (scr[1] & 0xFFL) << 20
                | ((scr[2] & 0xF8L) >> 3) << 15
                | (scr[2] & 0x03L) << 13
                | (scr[3] & 0xFFL) << 5
                | (scr[4] & 0xF8L) >> 3;
    }
}
