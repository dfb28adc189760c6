/*
 * Decides through isInterFrame whether an HEVC video sample is an inter (P or B) picture.
 * Parameter sets come from the format's first initialization-data entry in the constructor, or
 * from the sample itself while SPS or PPS is still missing; they supply the coding-tree-block
 * counts and the PPS flags that the slice-header parser needs. With both sets known and a
 * subsample layout, getPictureType reads one NAL header at the start of each subsample in place.
 * Otherwise it copies the sample into the reused frameBuffer and walks start codes with
 * detectSliceType. Any exception ends in a non-inter answer.
 */
package com.google.android.exoplayer2.util;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.decoder.CryptoInfo;
import ini.dcm.mediaplayer.ibis.MediaLog;

import java.nio.Buffer;
import java.nio.ByteBuffer;

class H265PictureTypeDetector implements FrameTypeDetector {
    /**
     * Set once parseSps or parsePps finishes without throwing; both must be true before slice
     * headers are parsed.
     */
    private boolean hasSps;
    private boolean hasPps;
    /**
     * Picture size in coding tree blocks, rounded up, from the last SPS that passed the checks in
     * parseSps; used only to size the slice segment address.
     */
    private int mbWidth;
    private int mbHeight;
    private byte[] scratch;
    private int sliceCounter;
    /**
     * Taken from the PPS; this many bits are skipped before slice_type in each independent slice
     * header.
     */
    private int numExtraSliceHeaderBits;
    private boolean dependentSlicesEnabled;
    private boolean dependentSliceFlag;

    private boolean irapSeen;
    private int nalCounter;

    /**
     * Holds a copy of the current sample for the start-code path; it grows to the largest sample
     * seen and is reused, never shrunk.
     */
    private byte[] frameBuffer;

    public H265PictureTypeDetector(Format format) {
        hasSps = false;
        hasPps = false;
        scratch = new byte[16];
        sliceCounter = 0;
        irapSeen = false;
        nalCounter = 0;
        frameBuffer = new byte[16];

        // parse VPS,SPS and PPS from format
        if (format.initializationData.size() > 0) {
            // Assumes the entry carries start-code-prefixed parameter sets, since
            // parseParameterSets searches for four-byte start codes.
            byte[] initData = format.initializationData.get(0);
            parseParameterSets(initData, 0, initData.length);
        }
    }

    /**
     * Reads the picture type from the first slice NAL at or after pos in a start-code-delimited
     * buffer. Parameter sets, access unit delimiters and prefix SEI are passed over by recursing
     * to the next start code. A slice gives B or P from slice_type; any other NAL type, or a slice
     * whose header runs short, gives I.
     */
    private VideoFrameUtil.PictureType detectSliceType(byte[] buf, int pos, int end) {
        VideoFrameUtil.PictureType pictureType = VideoFrameUtil.PictureType.I;
        int startCodeLen = 4;
        // A third byte of 1 means a three-byte start code 00 00 01; otherwise four bytes are
        // assumed.
        if (buf[pos + 2] == 1) {
            startCodeLen = 3;
        }

        // The type is bits 1 to 6 of the first header byte: 0x26 gives (0x26 & 0x7E) >> 1 = 19,
        // IDR_W_RADL, and 0x40 gives 32, VPS.
        HEVCNALUnitType nalType = HEVCNALUnitType.fromInt((buf[pos + startCodeLen] & 0x7E) >> 1);

        switch (nalType) {
            case HEVC_NAL_VPS:
            case HEVC_NAL_SPS:
            case HEVC_NAL_PPS:
            case HEVC_NAL_AUD:
            case HEVC_NAL_SEI_PREFIX:
                // The bound passed is end - 1, so a miss returns exactly end, which the check
                // below catches; only four-byte start codes are found here.
                int nextStartCode = findNextStartCode(buf, pos + 1, end - 1);
                if (nextStartCode == end) {
                    return VideoFrameUtil.PictureType.I;
                }

                return detectSliceType(buf, nextStartCode, end);

            case HEVC_NAL_TRAIL_N:
            case HEVC_NAL_TRAIL_R:
            case HEVC_NAL_TSA_N:
            case HEVC_NAL_TSA_R:
            case HEVC_NAL_STSA_N:
            case HEVC_NAL_STSA_R:
            case HEVC_NAL_RADL_N:
            case HEVC_NAL_RADL_R:
            case HEVC_NAL_RASL_N:
            case HEVC_NAL_RASL_R:
            case HEVC_NAL_BLA_W_LP:
            case HEVC_NAL_BLA_W_RADL:
            case HEVC_NAL_BLA_N_LP:
            case HEVC_NAL_IDR_W_RADL:
            case HEVC_NAL_IDR_N_LP:
            case HEVC_NAL_CRA_NUT:

                if (buf[pos + 2] != 1) {
                    startCodeLen = 4;
                } else {
                    startCodeLen = 3;
                }

                // Starts two bytes past the start code, skipping the two-byte NAL header, so the
                // first bit read is first_slice_segment_in_pic_flag.
                ParsableNalUnitBitArray reader = new ParsableNalUnitBitArray(buf,
                        pos + startCodeLen + 2, end);

                boolean firstSliceInPicture = reader.readBit();

                // nal_unit_type >= 16 && nal_unit_type <= 23.
                if (nalType.isIRAP()) {
                    if (reader.readBit()) {
                        // no_output_of_prior_pics_flag
                    }
                }

                if (reader.canReadExpGolombCodedNum()) {

                    // This is slice_pic_parameter_set_id, read and discarded only to advance the
                    // reader.
                    reader.readUnsignedExpGolombCodedInt();

                    if (!firstSliceInPicture && dependentSlicesEnabled) {
                        dependentSliceFlag = reader.readBit();
                        // Skips slice_segment_address, floor(log2(2 * (blocks - 1))) bits; a 30 by
                        // 17 grid of 510 blocks gives log2(1018), about 9.99, so 9 bits.
                        reader.skipBits(log2Int((mbWidth * mbHeight - 1) * 2.0F));
                    }

                    if (!dependentSliceFlag) {
                        reader.skipBits(numExtraSliceHeaderBits);

                        if (reader.canReadExpGolombCodedNum()) {
                            // slice_type 0 is B and 1 is P; 2, the intra value, leaves the default
                            // I.
                            int sliceType = reader.readUnsignedExpGolombCodedInt();
                            switch (sliceType) {
                                case 0:
                                    pictureType = VideoFrameUtil.PictureType.B;
                                    break;
                                case 1:
                                    pictureType = VideoFrameUtil.PictureType.P;
                                    break;
                                default:
                                    break;
                            }
                        }

                    }
                }
                break;
            default:
                pictureType = VideoFrameUtil.PictureType.I;
                break;
        }

        return pictureType;
    }

    /**
     * Looks for 00 00 00 01 only at indices below end - 4 and returns its index, or end + 1 when
     * none is found; callers compare that against their own bound.
     */
    private int findNextStartCode(byte[] buf, int pos, int end) {
        int i = pos;
        while (i < end - 4) {
            if (buf[i] == 0 && buf[i + 1] == 0 && buf[i + 2] == 0 && buf[i + 3] == 1) {
                return i;
            }
            ++i;
        }

        return end + 1;
    }

    /**
     * Splits buf into NAL units at four-byte start codes and parses only the SPS and PPS units.
     * Each unit runs up to the next start code, and the last one runs to end. A parse exception is
     * logged and leaves the matching flag false.
     */
    private void parseParameterSets(byte[] buf, int offset, int end) {
        int pos = offset;
        while (pos < end) {
            int startCode = findNextStartCode(buf, pos, end);
            if (startCode > end) {
                break;
            }
            pos++;
            // pos is advanced by one first so the search does not return the same start code
            // again; the result bounds this NAL and becomes the next loop start.
            pos = findNextStartCode(buf, pos, end - 1);

            // Reads the header at startCode + 4, which holds only for the four-byte start codes
            // the search finds.
            HEVCNALUnitType nalUnitType = HEVCNALUnitType.fromInt((buf[startCode + 4] & 0x7E) >> 1);
            switch (nalUnitType) {
                case HEVC_NAL_SPS:
                    try {
                        parseSps(buf, startCode, pos);
                        hasSps = true;
                    } catch (Exception e) {
                        MediaLog.logErrorStackTrace("VideoFrameUtil", e);
                    }
                    break;
                case HEVC_NAL_PPS:
                    try {
                        parsePps(buf, startCode, pos);
                        hasPps = true;
                    } catch (Exception e) {
                        MediaLog.logErrorStackTrace("VideoFrameUtil", e);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reads the PPS up to num_extra_slice_header_bits and stores
     * dependent_slice_segments_enabled_flag and that count in fields. Returns false, leaving both
     * fields unchanged, if either id cannot be read as Exp-Golomb.
     */
    private boolean parsePps(byte[] buf, int startCode, int nextStartCode) {
        ParsableNalUnitBitArray reader = new ParsableNalUnitBitArray(buf, startCode, nextStartCode);

        // skip start code and nal header
        reader.skipBits(48);
        // pps id
        if (!reader.canReadExpGolombCodedNum()) {
            return false;
        }
        reader.readUnsignedExpGolombCodedInt();

        // sps id
        if (!reader.canReadExpGolombCodedNum()) {
            return false;
        }
        reader.readUnsignedExpGolombCodedInt();

        // dependent_slice_segments_enabled_flag
        dependentSlicesEnabled = reader.readBit();

        // skip output_flag_present_flag
        reader.skipBits(1);

        // num_extra_slice_header_bits
        numExtraSliceHeaderBits = reader.readBits(3);

        return true;
    }

    /**
     * Parses the SPS far enough to compute the picture size in coding tree blocks. It succeeds
     * only for one sub-layer, chroma_format_idc 1 and SPS id 0; any other SPS returns false and
     * leaves mbWidth and mbHeight unchanged.
     */
    private boolean parseSps(byte[] buf, int startCode, int nextStartCode) {
        ParsableNalUnitBitArray reader = new ParsableNalUnitBitArray(buf, startCode, nextStartCode);

        // skip start code and nal header
        reader.skipBits(48);

        int spsVideoParamterSetId = reader.readBits(4);
        int spsMaxSubLayersMinus1 = reader.readBits(3);

        // sps_temporal_id_nesting_flag
        reader.skipBits(1);

        // skip general profile, tier and level

        reader.skipBits(88);
        // Together with the 88 bits above, this skips 96 bits of general profile, tier and level
        // data.
        reader.skipBits(8);

        int subLayerOrderingInfoTrues = 0;
        for (int j = 0; j < spsMaxSubLayersMinus1; j++) {
            if (reader.readBit()) {
                subLayerOrderingInfoTrues += 89;
            }

            if (reader.readBit()) {
                subLayerOrderingInfoTrues += 8;
            }
        }
        // The flagged sub-layer data and the reserved bits below are both plain skips, so only
        // their total bit count matters, not their order.
        reader.skipBits(subLayerOrderingInfoTrues);

        if (spsMaxSubLayersMinus1 > 0) {
            reader.skipBits((8 - spsMaxSubLayersMinus1) * 2);
        }

        long sps_seq_parameter_set_id = reader.readUnsignedExpGolombCodedInt();
        int chromaFormatIdc = reader.readUnsignedExpGolombCodedInt();

        if (chromaFormatIdc == 3) {
            // separate_colour_plane_flag
            reader.skipBits(1);
        }

        if ((spsMaxSubLayersMinus1 == 0) && (chromaFormatIdc == 1) && (sps_seq_parameter_set_id == 0)) {
            int picWidthInLumaSamples = reader.readUnsignedExpGolombCodedInt();
            int picHeightInLumaSamples = reader.readUnsignedExpGolombCodedInt();

            if (reader.readBit()) {
                // conformance_window_flag
                reader.readUnsignedExpGolombCodedInt();
                reader.readUnsignedExpGolombCodedInt();
                reader.readUnsignedExpGolombCodedInt();
                reader.readUnsignedExpGolombCodedInt();
            }

            // bit_depth_luma_minus8
            reader.readUnsignedExpGolombCodedInt();
            // bit_depth_chroma_minus8
            reader.readUnsignedExpGolombCodedInt();
            // log2_max_pic_order_cnt_lsb_minus4
            reader.readUnsignedExpGolombCodedInt();

            // sps_sub_layer_ordering_info_present_flag
            int sl = 0;
            // When sps_sub_layer_ordering_info_present_flag is clear, only the entry for the
            // highest sub-layer is present, so the loop starts there.
            if (!reader.readBit()) {
                sl = spsMaxSubLayersMinus1;
            }
            for (int j = sl; j <= spsMaxSubLayersMinus1; j++) {
                // max_dec_pic_buffering_minus1[j]
                reader.readUnsignedExpGolombCodedInt();
                // max_num_reorder_pics[j]
                reader.readUnsignedExpGolombCodedInt();
                // maxLatencyIncreasePlusOne
                reader.readUnsignedExpGolombCodedInt();
            }

            int log2_min_coding_block_size_minus3 = reader.readUnsignedExpGolombCodedInt();
            int log2_diff_max_min_coding_block_size = reader.readUnsignedExpGolombCodedInt();
            int min_cu_size = log2_min_coding_block_size_minus3 + 3;
            int max_cu_width = min_cu_size + log2_diff_max_min_coding_block_size;

            // The block size is 1 << (log2 minimum size + diff). For example, min_minus3 0 and
            // diff 3 give 64, so 1920 by 1080 luma samples give (1920 + 63) >> 6 = 30 and (1080 +
            // 63) >> 6 = 17.
            int maxCUWidth = 1 << max_cu_width;
            mbWidth =
                    (picWidthInLumaSamples + maxCUWidth - 1) >> max_cu_width;
            mbHeight =
                    (picHeightInLumaSamples + maxCUWidth - 1) >> max_cu_width;
        } else {
            return false;
        }

        return true;
    }

    /**
     * Classifies a sample whose subsamples each begin with a four-byte NAL length prefix and one
     * NAL header, without parsing slice headers. Any NAL type from 10 through 32 gives I; failing
     * that, any odd type up to 9 gives P, then any even one gives B. With none of these, such as
     * only SPS or SEI, the result is I. The buffer position is restored before returning.
     */
    public VideoFrameUtil.PictureType getPictureTypeFromNals(ByteBuffer data, CryptoInfo layout, int offset) {

        int bufferOffset = offset;

        int origPos = data.position();

        boolean hasIdr = false;
        boolean hasTrailR = false;
        boolean hasTrailN = false;

        for(int i=0;i<layout.numSubSamples;i++) {
            // skip nal length;
            ((Buffer) data).position(bufferOffset + 4);

            // Header bytes arrive signed, but masking with 0x7E clears the sign bit, so 0x4E gives
            // 39 and 0x02 gives 1.
            int nal_hdr1 = data.get();

            nal_hdr1 = (nal_hdr1 & 0x7E) >> 1;

            HEVCNALUnitType nalType = HEVCNALUnitType.fromInt(nal_hdr1);

            // The non-IRAP slice types 0..9 mark P when odd (_R) and B when even (_N); any other
            // type up to 32 marks I.
            if(nal_hdr1 <= HEVCNALUnitType.HEVC_NAL_RASL_R.toInt() && nal_hdr1 % 2 == 0) {
                hasTrailN = true;
            } else if(nal_hdr1 <= HEVCNALUnitType.HEVC_NAL_RASL_R.toInt()) {
                hasTrailR = true;
            } else if(nal_hdr1 <= HEVCNALUnitType.HEVC_NAL_VPS.toInt()) {
                hasIdr = true;
            }

            // The next subsample starts after this one's clear and encrypted bytes; the first
            // starts at offset.
            bufferOffset += layout.numBytesOfClearData[i];
            bufferOffset += layout.numBytesOfEncryptedData[i];
        }

        ((Buffer) data).position(origPos);

        VideoFrameUtil.PictureType pictureType = VideoFrameUtil.PictureType.I;

        if(hasIdr) {
            pictureType = VideoFrameUtil.PictureType.I;
        } else if(hasTrailR) {
            pictureType = VideoFrameUtil.PictureType.P;
        } else if(hasTrailN) {
            pictureType = VideoFrameUtil.PictureType.B;
        }

        return pictureType;
    }

    /**
     * Handles a sample that occupies data from offset up to the current position. If SPS or PPS is
     * missing, or there is no usable subsample layout, the bytes are copied out and data's
     * position is put back as it was.
     */
    public VideoFrameUtil.PictureType getPictureType(ByteBuffer data, CryptoInfo layout, int offset) {

        if(!hasSps || !hasPps || layout==null || layout.numSubSamples <=0) {

            int origPos = data.position();

            // The sample's bytes are the ones before the current position, so offset must not
            // exceed it.
            int size = origPos - offset;

            ((Buffer) data).position(offset);

            if(frameBuffer.length < size) {
                frameBuffer = new byte[size];
            }

            data.get(frameBuffer, 0, size);

            ((Buffer) data).position(origPos);

            if(hasSps && hasPps) {
                if(layout != null && layout.numSubSamples > 0) {
                    return detectPictureTypeFromSizes(frameBuffer, layout);
                }

                VideoFrameUtil.PictureType pictureType = VideoFrameUtil.PictureType.I;

                try {
                    pictureType = detectSliceType(frameBuffer, 0, size);
                } catch (Exception e) {
                    MediaLog.logErrorStackTrace("VideoFrameUtil", e);
                }

                return pictureType;
            }

            // without SPS and PPS the slice header cannot be parsed, so look for them in this sample
            parseParameterSets(frameBuffer, 0, size);
            return VideoFrameUtil.PictureType.I;

        } else {
            return getPictureTypeFromNals(data, layout, offset);
        }
    }


    /**
     * Computes the floor of log2 through natural logs: 14 gives about 3.81, cast to 3.
     */
    private static int log2Int(float val) {
        return (int)(Math.log(val) / Math.log(2.0));
    }

    /**
     * Applies the same classification as getPictureTypeFromNals to a byte array that starts at the
     * sample's first length prefix, with subsample offsets summed from 0.
     */
    public VideoFrameUtil.PictureType detectPictureTypeFromSizes(byte[] buf, CryptoInfo layout ) {

        boolean hasIdr = false;
        boolean hasTrailR = false;
        boolean hasTrailN = false;

        int nalOffset = 0;
        for(int i=0;i<layout.numSubSamples;i++) {
            int nal_hdr1 = buf[4 + nalOffset];

            nal_hdr1 = (nal_hdr1 & 0x7E) >> 1;

            HEVCNALUnitType nalType = HEVCNALUnitType.fromInt(nal_hdr1);

            if(nal_hdr1 <= HEVCNALUnitType.HEVC_NAL_RASL_R.toInt() && nal_hdr1 % 2 == 0) {
                hasTrailN = true;
            } else if(nal_hdr1 <= HEVCNALUnitType.HEVC_NAL_RASL_R.toInt()) {
                hasTrailR = true;
            } else if(nal_hdr1 <= HEVCNALUnitType.HEVC_NAL_VPS.toInt()) {
                hasIdr = true;
            }

            nalOffset += layout.numBytesOfClearData[i];
            nalOffset += layout.numBytesOfEncryptedData[i];
        }

        VideoFrameUtil.PictureType pictureType = VideoFrameUtil.PictureType.I;

        if(hasIdr) {
            pictureType = VideoFrameUtil.PictureType.I;
        } else if(hasTrailR) {
            pictureType = VideoFrameUtil.PictureType.P;
        } else if(hasTrailN) {
            pictureType = VideoFrameUtil.PictureType.B;
        }

        return pictureType;
    }


    /**
     * Returns true only for a type other than I, SI and Unknown. An exception escaping
     * getPictureType is logged and leaves Unknown, so the result is false.
     */
    @Override
    public boolean isInterFrame(ByteBuffer nal, CryptoInfo layout, int nalOffset) {

        VideoFrameUtil.PictureType pictureType = VideoFrameUtil.PictureType.Unknown;

        try {
            pictureType = getPictureType(nal, layout, nalOffset);
        } catch (Exception e) {
            MediaLog.logErrorStackTrace("VideoFrameUtil", e);
        }

        return  (pictureType != VideoFrameUtil.PictureType.I && pictureType != VideoFrameUtil.PictureType.SI && pictureType != VideoFrameUtil.PictureType.Unknown);
    }

    enum HEVCNALUnitType {
        HEVC_NAL_UNKNOWN(-1),

        HEVC_NAL_TRAIL_N(0),
        HEVC_NAL_TRAIL_R(1),
        HEVC_NAL_TSA_N(2),
        HEVC_NAL_TSA_R(3),
        HEVC_NAL_STSA_N(4),
        HEVC_NAL_STSA_R(5),
        HEVC_NAL_RADL_N(6),
        HEVC_NAL_RADL_R(7),
        HEVC_NAL_RASL_N(8),
        HEVC_NAL_RASL_R(9),
        HEVC_NAL_BLA_W_LP(16),
        HEVC_NAL_BLA_W_RADL(17),
        HEVC_NAL_BLA_N_LP(18),
        HEVC_NAL_IDR_W_RADL(19),
        HEVC_NAL_IDR_N_LP(20),
        HEVC_NAL_CRA_NUT(21),

        HEVC_NAL_VPS(32),
        HEVC_NAL_SPS(33),
        HEVC_NAL_PPS(34),
        HEVC_NAL_AUD(35),
        HEVC_NAL_EOS_NUT(36),
        HEVC_NAL_EOB_NUT(37),
        HEVC_NAL_FD_NU(38),
        HEVC_NAL_SEI_PREFIX(39),
        HEVC_NAL_SEI_SUFFIX(40);

        private int mVal;

        HEVCNALUnitType(int val) {
            this.mVal = val;
        }

        public int toInt() {
            return this.mVal;
        }

        /**
         * Maps a six-bit NAL type value to its constant; 10 to 15, 22 to 31 and values above 40
         * map to HEVC_NAL_UNKNOWN.
         */
        public static HEVCNALUnitType fromInt(int x) {
            switch(x) {
                case 0: return HEVC_NAL_TRAIL_N;
                case 1: return HEVC_NAL_TRAIL_R;
                case 2: return HEVC_NAL_TSA_N;
                case 3: return HEVC_NAL_TSA_R;
                case 4: return HEVC_NAL_STSA_N;
                case 5: return HEVC_NAL_STSA_R;
                case 6: return HEVC_NAL_RADL_N;
                case 7: return HEVC_NAL_RADL_R;
                case 8: return HEVC_NAL_RASL_N;
                case 9: return HEVC_NAL_RASL_R;
                case 16: return HEVC_NAL_BLA_W_LP;
                case 17: return HEVC_NAL_BLA_W_RADL;
                case 18: return HEVC_NAL_BLA_N_LP;
                case 19: return HEVC_NAL_IDR_W_RADL;
                case 20: return HEVC_NAL_IDR_N_LP;
                case 21: return HEVC_NAL_CRA_NUT;

                case 32: return HEVC_NAL_VPS;
                case 33: return HEVC_NAL_SPS;
                case 34: return HEVC_NAL_PPS;
                case 35: return HEVC_NAL_AUD;
                case 36: return HEVC_NAL_EOS_NUT;
                case 37: return HEVC_NAL_EOB_NUT;
                case 38: return HEVC_NAL_FD_NU;
                case 39: return HEVC_NAL_SEI_PREFIX;
                case 40: return HEVC_NAL_SEI_SUFFIX;
            }

            return HEVC_NAL_UNKNOWN;
        }

        /**
         * The range 16 to 23 includes 22 and 23, but fromInt maps those to HEVC_NAL_UNKNOWN, so
         * only the six constants from BLA_W_LP to CRA_NUT return true.
         */
        public boolean isIRAP() {
            return mVal >= 16 && mVal <= 23;
        }
    }

}
