/*
 * Builds a 10-second MPEG program stream of 100 equal packs and drives TsSeeker with repeated
 * handlePendingSeek calls until it stops seeking. It then checks that the seeker settles on the
 * pack whose clock is nearest the 5.05 s target. Each round reopens a byte-array source at the
 * position where the previous round ended or asked to jump.
 */
package player.extractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.google.android.exoplayer2.extractor.DefaultExtractorInput;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.upstream.ByteArrayDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.util.TimestampAdjuster;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TsSeekerTest {
    private static final int PACK_SIZE = 2000;
    private static final int PACKS = 100;

    /** A program stream: every pack header carries an SCR 0.1 s after the last, then one PES packet. */
    private static byte[] programStream() {
        byte[] data = new byte[PACK_SIZE * PACKS];
        for (int k = 0; k < PACKS; k++) {
            // The SCR counts a 90 kHz clock, so 9000 ticks is 0.1 s; its 33 bits are spread over
            // five bytes between marker bits, so pack 1 (9000) gives 0x44, 0x00, 0x05, 0x19, 0x44.
            long scr = k * 9000L;
            int p = k * PACK_SIZE;
            byte[] pack = {0, 0, 1, (byte) 0xBA,
                    (byte) (0x44 | ((scr >> 27) & 0x38) | ((scr >> 28) & 0x03)), (byte) (scr >> 20),
                    (byte) (((scr >> 12) & 0xF8) | 0x04 | ((scr >> 13) & 0x03)), (byte) (scr >> 5),
                    (byte) (((scr << 3) & 0xF8) | 0x04), 0x01, 0x01, (byte) 0x89, (byte) 0xC3, (byte) 0xF8,
                    0, 0, 1, (byte) 0xE0, (byte) ((PACK_SIZE - 20) >> 8), (byte) (PACK_SIZE - 20)};
            System.arraycopy(pack, 0, data, p, pack.length);
        }
        return data;
    }

    @Test
    public void seeksToThePackWhoseClockIsNearTheTarget() throws IOException {
        byte[] data = programStream();
        TsSeeker seeker = new TsSeeker(new TimestampAdjuster(TimestampAdjuster.MODE_NO_OFFSET), 10_000_000L, data.length);
        seeker.setSeekTargetUs(5_050_000L);
        PositionHolder holder = new PositionHolder();
        long position = 0;
        int steps = 0;
        while (seeker.isSeeking()) {
            ByteArrayDataSource source = new ByteArrayDataSource(data);
            source.open(new DataSpec.Builder().setUri(Uri.EMPTY).setPosition(position).build());
            DefaultExtractorInput input = new DefaultExtractorInput(source, position, data.length);
            // A return of 1 is treated as a request to jump to holder.position; otherwise the next
            // round continues from where this input stopped reading.
            position = seeker.handlePendingSeek(input, holder) == 1 ? holder.position : input.getPosition();
            assertTrue(++steps < 50);
        }
        // The clock at pack 50 is 5.0 s, within the 0.1 s the search accepts.
        assertEquals(50, position / PACK_SIZE);
    }
}
