/*
 * Builds one length-prefixed HEVC sample holding a single TSA_R slice and checks that both
 * detection paths, from the NAL units and from the sizes, classify it as P rather than I.
 */
package com.google.android.exoplayer2.util;

import static org.junit.Assert.assertEquals;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.decoder.CryptoInfo;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Classification of length-prefixed HEVC samples from their NAL unit headers. */
@RunWith(RobolectricTestRunner.class)
public class H265PictureTypeDetectorTest {

    @Test
    public void temporalSubLayerSliceIsNotTakenForAnIPicture() {
        // one TSA_R slice NAL unit (nal_unit_type 3), 4-byte length prefix
        byte[] sample = {0, 0, 0, 4, 0x06, 0x01, (byte) 0xA0, 0x00};
        // The CryptoInfo describes the sample as one subsample of 8 bytes, all in the clear. The
        // NAL header byte 0x06 gives nal_unit_type (0x06 >> 1) & 0x3F = 3, and 0x01 gives
        // temporal_id_plus1 1.
        CryptoInfo layout = new CryptoInfo();
        layout.numSubSamples = 1;
        layout.numBytesOfClearData = new int[] {sample.length};
        layout.numBytesOfEncryptedData = new int[] {0};
        H265PictureTypeDetector detector = new H265PictureTypeDetector(new Format.Builder().build());
        assertEquals(VideoFrameUtil.PictureType.P, detector.getPictureTypeFromNals(ByteBuffer.wrap(sample), layout, 0));
        assertEquals(VideoFrameUtil.PictureType.P, detector.detectPictureTypeFromSizes(sample, layout));
    }
}
