/*
 * Gathers details about a track as string attributes in one sorted map that callers read through
 * getInfo. setFormat copies the plain Format fields. For video with initialization data it also
 * reads profile and level from the bitstream: AVC through parseAvcConfig, and HEVC and Dolby
 * Vision by scanning for four-byte start codes and walking the first SPS bit by bit up to the
 * colour description. setCodecName and setAudioFlags add further keys. Values from repeated calls
 * merge into the same map until they are overwritten, removed or cleared.
 */
package ini.dcm.mediaplayer.ibis;

import android.text.TextUtils;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.util.NalUnitUtil;
import com.google.android.exoplayer2.util.ParsableNalUnitBitArray;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/*
    Collect and store codec information for later usage
 */
public class CodecInfo {
    // key = attribute name
    // value = attribute value
    private Map<String,String> attributes;

    /**
     * Each constant carries the six-bit nal_unit_type from the HEVC NAL header, and
     * HEVC_NAL_UNKNOWN holds -1 for values with no constant.
     */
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
            mVal = val;
        }
        /**
         * Gaps such as 10 to 15, 22 to 31, and anything below 0 or above 40 give HEVC_NAL_UNKNOWN
         * rather than throwing.
         */
        public static HEVCNALUnitType fromInt(int x) {
            switch(x) {
                case 0:
                    return HEVC_NAL_TRAIL_N;
                case 1:
                    return HEVC_NAL_TRAIL_R;
                case 2:
                    return HEVC_NAL_TSA_N;
                case 3:
                    return HEVC_NAL_TSA_R;
                case 4:
                    return HEVC_NAL_STSA_N;
                case 5:
                    return HEVC_NAL_STSA_R;
                case 6:
                    return HEVC_NAL_RADL_N;
                case 7:
                    return HEVC_NAL_RADL_R;
                case 8:
                    return HEVC_NAL_RASL_N;
                case 9:
                    return HEVC_NAL_RASL_R;
                case 16:
                    return HEVC_NAL_BLA_W_LP;
                case 17:
                    return HEVC_NAL_BLA_W_RADL;
                case 18:
                    return HEVC_NAL_BLA_N_LP;
                case 19:
                    return HEVC_NAL_IDR_W_RADL;
                case 20:
                    return HEVC_NAL_IDR_N_LP;
                case 21:
                    return HEVC_NAL_CRA_NUT;
                case 32:
                    return HEVC_NAL_VPS;
                case 33:
                    return HEVC_NAL_SPS;
                case 34:
                    return HEVC_NAL_PPS;
                case 35:
                    return HEVC_NAL_AUD;
                case 36:
                    return HEVC_NAL_EOS_NUT;
                case 37:
                    return HEVC_NAL_EOB_NUT;
                case 38:
                    return HEVC_NAL_FD_NU;
                case 39:
                    return HEVC_NAL_SEI_PREFIX;
                case 40:
                    return HEVC_NAL_SEI_SUFFIX;
                default:
                    return HEVC_NAL_UNKNOWN;
            }
        }
        /**
         * The range 16 to 23 is checked on the stored value, so the BLA, IDR and CRA constants (16
         * to 21) return true, and UNKNOWN's -1 and every other type return false.
         */
        public boolean isIRAP() {
            return mVal >= 16 && mVal <= 23;
        }
        public int toInt() {
            return mVal;
        }
    }

    public CodecInfo() {
        attributes=new TreeMap<>();
    }

    /**
     * Values not listed, for example 118, become "Undefined 118" rather than failing.
     */
    private String getAvcProfileName(int profile_idc) {
        switch(profile_idc) {
            case 44: return "CAVLC 4:4:4 Intra";
            case 66: return "Baseline";
            case 77: return "Main";
            case 88: return "Extended";
            case 100: return "High";
            case 110: return "High 10 High";
            case 122: return "High 4:2:2";
            case 244: return "High 4:4:4";
            default: return "Undefined " + profile_idc;
        }
    }

    /**
     * Reads the first four bytes after offset as the NAL header byte, profile_idc, the
     * constraint-flag byte and level_idc. The level is split into tens and units, so level_idc 41
     * becomes "4.1" and 30 becomes "3.0". The reader skips emulation-prevention bytes, so
     * positions follow the unescaped payload.
     */
    private void parseAvcConfig(byte[] configBuf,int offset,int length) {
        ParsableNalUnitBitArray reader = new ParsableNalUnitBitArray(configBuf, offset, length);
        reader.skipBits(8);
        int profile_idc = reader.readBits(8);
        reader.skipBits(8);
        int level_idc = reader.readBits(8);

        attributes.put("VIDEO_PROFILE", getAvcProfileName(profile_idc));
        attributes.put("VIDEO_LEVEL", String.format(Locale.US,"%d.%d",level_idc/10,level_idc%10));
    }

    private String getHevcProfileName(int profile_idc) {
        switch(profile_idc) {
            case 0: return "No profile";
            case 1: return "Main";
            case 2: return "Main 10";
            case 3: return "Main Still";
            default:
                return "Undefined " + profile_idc;
        }
    }

    /**
     * A null or empty name is ignored, so an earlier CODEC_NAME stays in place.
     */
    public void setCodecName(String name) {
        if (!TextUtils.isEmpty(name)) {
            attributes.put("CODEC_NAME", name);
        }
    }

    // Find the index of next 4 byte start code (or buffer end)
    private int findStartCode(byte[]buf,int offset,int length) {
        // Only the pattern 00 00 00 01 matches, not a three-byte 00 00 01 prefix. Stopping before
        // length - 4 keeps buf[i+3] inside the scanned region. If there is no match the method
        // returns length + 1.
        int end = length-4;
        int i = offset;
        while(i<end) {
            if (buf[i]==0 && buf[i+1]==0 && buf[i+2]==0 && buf[i+3]==0x01)
                return i;
            i++;
        }
        return length+1;
    }

    private String getHevcLevelName(int level_idc) {
        // general_level_idc is thirty times the level. For example, 93 gives 93/30 = 3 and
        // (93%30)/3 = 1, so the result is "3.1", while 120 gives "4.0" and 156 gives "5.2".
        return String.format(Locale.US,"%d.%d",level_idc/30,(level_idc%30)/3);
    }

    /**
     * Skips scaling_list_data without keeping any values. Size ids 0 to 2 have six matrices, and
     * size 3 has only matrices 0 and 3 because of the step of 3. An explicit list holds min(64, 1
     * << (4 + 2 * sizeId)) deltas: 16 for size 0 and 64 for sizes 1 to 3, with a DC coefficient
     * first for sizes 2 and 3. A cleared flag means only a prediction delta follows.
     */
    private static void skipScalingListData(ParsableNalUnitBitArray reader) {
        int sizeId;
        int matrixId;

        for(sizeId=0;sizeId < 4;sizeId++) {
            for(matrixId=0;matrixId < 6;matrixId += sizeId==3 ? 3:1) {
                if(!reader.readBit()) {
                    reader.readUnsignedExpGolombCodedInt(); // scaling_list_pred_matrix_id_delta
                } else {
                    int i;
                    int coef_num = Math.min(64, 1 << (4 + (sizeId << 1)));
                    if(sizeId > 1) {
                        reader.readSignedExpGolombCodedInt(); // scaling_list_dc_coef_minus8
                    }
                    for(i=0; i<coef_num; i++) {
                        reader.readSignedExpGolombCodedInt(); // scaling_list_delta_coef
                    }
                }
            }
        }
    }

    /**
     * Skips every st_ref_pic_set. Set 0 is always coded explicitly, because the prediction flag is
     * read only from index 1 on. An explicit set stores negative plus positive counts in
     * num_delta_pocs, and a later predicted set reads one or two flags for each of num_delta_pocs
     * + 1 entries. For example, 2 negative and 1 positive pictures make the next predicted set
     * read four used flags.
     */
    private static void skipShortTermRefPicSets(ParsableNalUnitBitArray reader) {
        int i, j;
        int num_delta_pocs = 0;
        int num_short_term_ref_pic_sets = reader.readUnsignedExpGolombCodedInt();
        boolean inter_ref_pic_set_prediction_flag = false;
        for(i=0; i<num_short_term_ref_pic_sets; i++) {
            if(i != 0) {
                inter_ref_pic_set_prediction_flag=reader.readBit();
            }
            if(inter_ref_pic_set_prediction_flag) {
                reader.skipBit(); // delta_rps_sign
                reader.readUnsignedExpGolombCodedInt(); // abs_delta_rps_minus1

                for(j=0; j<=num_delta_pocs; j++) {

                    if(!reader.readBit()) {
                        reader.skipBit();
                    }
                }
            } else {
                int num_positive_pics;
                int num_negative_pics;

                num_negative_pics = reader.readUnsignedExpGolombCodedInt();
                num_positive_pics = reader.readUnsignedExpGolombCodedInt();
                num_delta_pocs = num_negative_pics + num_positive_pics;

                for(j=0; j<num_negative_pics; j++) {
                    reader.readUnsignedExpGolombCodedInt();
                    reader.skipBit();
                }

                for(j=0; j<num_positive_pics; j++) {
                    reader.readUnsignedExpGolombCodedInt();
                    reader.skipBit();
                }
            }
        }
    }

    /**
     * Walks an HEVC SPS from its start code and stops after the VUI colour description. Every
     * field before that point is consumed only to keep the bit position right, so a wrongly sized
     * skip shifts every later read. VIDEO_HDR is removed first, so an SPS without the marker does
     * not keep the label from an earlier one.
     */
    private void parseHevcSps(String format,byte[] buf, int offset, int length) {

        attributes.remove("VIDEO_HDR");
        ParsableNalUnitBitArray reader = new ParsableNalUnitBitArray(buf, offset, length);

        // 48 bits: the 32-bit start code plus the 16-bit NAL header.
        reader.skipBits(4 * 12); // start code and NAL unit header
        reader.readBits(4); // sps_video_parameter_set_id
        int sps_max_sub_layers_minus1 = reader.readBits(3);
        reader.skipBits(1); // sps_temporal_id_nesting_flag

        // profile_tier_level start
        reader.skipBits(3); // general_profile_space, general_tier_flag
        int profile_idc = reader.readBits(5);//general_profile_idc

        // The 32 profile-compatibility flags and 48 constraint bits make 80, leaving the reader at
        // general_level_idc.
        reader.skipBits(8 * 10);//processConstraintFlags
        int level_idc = reader.readBits(8);//general_level_idc

        // A present sub-layer profile adds 88 bits and a present sub-layer level adds 8 bits. The
        // flags are read first, then the data and the reserved alignment bits are skipped as plain
        // counts, which reaches the same position as skipping them in syntax order. With
        // sps_max_sub_layers_minus1 = 2 and all flags set, four flags are read, 192 data bits are
        // skipped, then (8 - 2) * 2 = 12 alignment bits.
        int subLayerBits = 0;
        for(int i=0; i<sps_max_sub_layers_minus1; i++) {
            if(reader.readBit()) {
                subLayerBits += 88;
            }
            if(reader.readBit()) {
                subLayerBits += 8;
            }
        }
        reader.skipBits(subLayerBits);

        if (sps_max_sub_layers_minus1 > 0) {
            reader.skipBits(( 8 - sps_max_sub_layers_minus1) * 2 );
        }
        // profile_tier_level end

        reader.readUnsignedExpGolombCodedInt(); // sps_seq_parameter_set_id
        int chroma_format_idc = reader.readUnsignedExpGolombCodedInt();
        if(chroma_format_idc == 3) {
            reader.skipBit(); // separate_colour_plane_flag
        }
        reader.readUnsignedExpGolombCodedInt(); // pic_width_in_luma_samples
        reader.readUnsignedExpGolombCodedInt(); // pic_height_in_luma_samples
        if(reader.readBit()) { // conformance_window_flag
            reader.readUnsignedExpGolombCodedInt(); // conf_win_left_offset
            reader.readUnsignedExpGolombCodedInt(); // conf_win_right_offset
            reader.readUnsignedExpGolombCodedInt(); // conf_win_top_offset
            reader.readUnsignedExpGolombCodedInt(); // conf_win_bottom_offset
        }
        reader.readUnsignedExpGolombCodedInt(); // bit_depth_luma_minus8
        reader.readUnsignedExpGolombCodedInt(); // bit_depth_chroma_minus8
        // Kept because each long-term entry below is log2_max_pic_order_cnt_lsb_minus4 + 4 bits
        // wide.
        int log2_max_pic_order_cnt_lsb_minus4 = reader.readUnsignedExpGolombCodedInt();
        boolean sps_sub_layer_ordering_info_present_flag = reader.readBit();
        // Without per-sub-layer ordering info, only the highest sub-layer's three values are
        // present, so the loop runs once. With it, the loop runs sps_max_sub_layers_minus1 + 1
        // times.
        int start = 0;
        if(sps_sub_layer_ordering_info_present_flag) {
            start = 0;
        } else {
            start = sps_max_sub_layers_minus1;
        }
        for(int i=start; i<=sps_max_sub_layers_minus1; i++) {
            reader.readUnsignedExpGolombCodedInt(); // sps_max_dec_pic_buffering_minus1
            reader.readUnsignedExpGolombCodedInt(); // sps_num_reorder_pics
            reader.readUnsignedExpGolombCodedInt(); // sps_max_latency_increase_plus1
        }
        reader.readUnsignedExpGolombCodedInt(); // log2_min_luma_coding_block_size_minus3
        reader.readUnsignedExpGolombCodedInt(); // log2_diff_max_min_luma_coding_block_size
        reader.readUnsignedExpGolombCodedInt(); // log2_min_transform_block_size_minus2

        reader.readUnsignedExpGolombCodedInt(); // log2_diff_max_min_transform_block_size
        reader.readUnsignedExpGolombCodedInt(); // max_transform_hierarchy_depth_inter
        reader.readUnsignedExpGolombCodedInt(); // max_transform_hierarchy_depth_intra

        boolean scaling_list_enable_flag = reader.readBit();
        boolean sps_scaling_list_data_present_flag = false;
        if(scaling_list_enable_flag) {
            sps_scaling_list_data_present_flag = reader.readBit();
            if(sps_scaling_list_data_present_flag) {
                skipScalingListData(reader);
            }
        }

        reader.skipBits(2); // amp_enabled_flag, sample_adaptive_offset_enabled_flag

        boolean pcm_enabled_flag = reader.readBit();
        if(pcm_enabled_flag) {
            reader.skipBits(8); // pcm_sample_bit_depth_luma_minus1, pcm_sample_bit_depth_chroma_minus1
            reader.readUnsignedExpGolombCodedInt(); // log2_min_pcm_luma_coding_block_size_minus3
            reader.readUnsignedExpGolombCodedInt(); // log2_diff_max_min_pcm_luma_coding_block_size
            reader.skipBit(); // pcm_loop_filter_disabled_flag
        }

        skipShortTermRefPicSets(reader);

        // For example, log2_max_pic_order_cnt_lsb_minus4 = 4 gives 8-bit POC LSBs, so each entry
        // skips 9 bits including its used flag.
        boolean long_term_ref_pics_present_flag = reader.readBit();
        if(long_term_ref_pics_present_flag) {

            int num_long_term_ref_pics_sps = reader.readUnsignedExpGolombCodedInt();
            for(int i=0; i<num_long_term_ref_pics_sps; i++){
                // lt_ref_pic_poc_lsb_sps and used_by_curr_pic_lt_sps_flag
                reader.skipBits(log2_max_pic_order_cnt_lsb_minus4 + 4 + 1);
            }
        }
        reader.skipBits(2); // sps_temporal_mvp_enabled_flag, strong_intra_smoothing_enabled_flag

        boolean vui_parameters_present_flag = reader.readBit();

        if (vui_parameters_present_flag) {
            boolean aspect_ratio_info_present_flag = reader.readBit();
            if (aspect_ratio_info_present_flag) {

                // The value 255 is followed by a 16-bit width and a 16-bit height. A table index
                // reads nothing more, and any other value only logs a warning.
                int aspect_ratio_idc = reader.readBits(8);
                if(aspect_ratio_idc == 255) // aspect_ratio_idc == 255 -> EXTENDED_SAR
                {
                    reader.readBits(16); // sar_width
                    reader.readBits(16); // sar_height
                }
                else if(aspect_ratio_idc < NalUnitUtil.ASPECT_RATIO_IDC_VALUES.length)
                {
                    float par = NalUnitUtil.ASPECT_RATIO_IDC_VALUES[aspect_ratio_idc];
                }
                else
                {
                    MediaLog.logWarning("CodecInfo","Unexpected aspect_ratio_idc value: " + aspect_ratio_idc);
                }
            }
            boolean overscan_info_present_flag = reader.readBit();
            if(overscan_info_present_flag) {
                reader.readBit(); // overscan_appropriate_flag
            }
            boolean video_signal_type_present_flag = reader.readBit();
            if(video_signal_type_present_flag) {
                reader.readBits(3); // video_format
                reader.readBit(); // video_full_range_flag
                boolean colour_description_present_flag = reader.readBit();
                if (colour_description_present_flag) {
                    reader.readBits(8); // colour_primaries
                    int transfer_characteristics = reader.readBits(8);
                    reader.readBits(8); // matrix_coefficients
                    // Only transfer_characteristics 16 sets VIDEO_HDR, and its value is the label
                    // setFormat passed, "HDR10" or "Dolby-Vision". The other two colour fields are
                    // read only to reach it, and the rest of the SPS is left unread.
                    if (transfer_characteristics == 16) {
                        attributes.put("VIDEO_HDR",String.valueOf(format));
                    }
                }
            }
        }

        // Stored only after the whole walk, so a parse that throws partway leaves the previous
        // profile and level in the map.
        attributes.put("VIDEO_PROFILE", getHevcProfileName(profile_idc));
        attributes.put("VIDEO_LEVEL", getHevcLevelName(level_idc));

    }

    public void setAudioFlags(boolean isPassthrough,boolean isTunneled) {
        attributes.put("AUDIO_PASSTHROUGH", String.valueOf(isPassthrough));
        attributes.put("AUDIO_TUNNELED_MODE", String.valueOf(isTunneled));
    }

    /**
     * Treats each NAL unit as the span from one start code to the next. It parses only the first
     * SPS and returns after it, whether or not that parse succeeded.
     */
    private void parseHevcNalUnits(String format,byte[] buf, int offset, int length) {
        int pos = offset;
        while (pos < length) {
            // Find current NAL unit start code
            int nalStartCode = findStartCode(buf, pos, length);
            // After the first pass pos already sits on the current start code, so stepping past it
            // keeps the next search from returning the same index.
            pos++;
            // Find next NAL unit start code
            pos = findStartCode(buf, pos, length - 1);
            // Parse the nal unit
            int nuhNaluInt = buf[nalStartCode + 4] & 0xFF;
            // The type sits in bits 1 to 6 of the first header byte: 0x42 gives (0x42 & 0x7F) >> 1
            // = 33, which is HEVC_NAL_SPS. If no later start code exists, the search bounded by
            // length - 1 returns length, so the span runs to the buffer end and the loop stops.
            int nalType = (nuhNaluInt & 0x7F) >> 1;
            HEVCNALUnitType nalUnitType = HEVCNALUnitType.fromInt(nalType);
            // Parse SPS for more information
            switch (nalUnitType) {
                // pos, the next start code or the buffer end, becomes the reader's limit. Any
                // exception is logged here instead of leaving setFormat.
                case HEVC_NAL_SPS:
                    try {
                        parseHevcSps(format,buf,nalStartCode,pos);
                    }
                    catch (Exception e) {
                        MediaLog.logErrorStackTrace("VideoFrameUtil",e);
                    }
                    return; // we can stop now
            }
        }
    }

    /**
     * Copies each Format field that is set, skipping Format.NO_VALUE, then adds video or audio
     * keys chosen by the MIME prefix. A null format or an empty sampleMimeType leaves the map
     * untouched. Keys from earlier calls stay unless they are overwritten.
     */
    public void setFormat(Format format) {
        if (format==null)
            return;
        if (TextUtils.isEmpty(format.sampleMimeType)) {
            MediaLog.logDebug("CodecInfo","error mimeType empty");
            return;
        }
        attributes.put("MIME_TYPE",format.sampleMimeType);

        if (!TextUtils.isEmpty(format.codecs))
            attributes.put("CODEC_CONFIG",format.codecs);

        if (format.bitrate!=Format.NO_VALUE)
            attributes.put("BITRATE",String.valueOf(format.bitrate));

        if (format.maxInputSize!=Format.NO_VALUE)
            attributes.put("MAX_INPUT_SIZE",String.valueOf(format.maxInputSize));

        if (format.sampleMimeType.startsWith("video/")) {

            if (format.width!=Format.NO_VALUE)
                attributes.put("VIDEO_WIDTH",String.valueOf(format.width));

            if (format.height!=Format.NO_VALUE)
                attributes.put("VIDEO_HEIGHT",String.valueOf(format.height));

            if (format.frameRate!=Format.NO_VALUE)
                attributes.put("VIDEO_FRAMERATE",String.valueOf(format.frameRate));

            if (format.rotationDegrees!=Format.NO_VALUE)
                attributes.put("VIDEO_ROTATION_DEGREES", String.valueOf(format.rotationDegrees));

            if (format.pixelWidthHeightRatio!=Format.NO_VALUE)
                attributes.put("VIDEO_ASPECTRATIO", String.valueOf(format.pixelWidthHeightRatio));

            // Only the first initialization-data entry is inspected. For AVC the four-byte offset
            // skips a leading prefix so reading starts at the NAL header. HEVC and Dolby Vision
            // entries are scanned from 0, each with the label VIDEO_HDR would hold.
            if (format.initializationData.size()>0) {
                if (format.sampleMimeType.equals("video/avc")) {
                    byte[] bytes = format.initializationData.get(0);
                    parseAvcConfig(bytes,4,bytes.length);
                }
                else if (format.sampleMimeType.equals("video/hevc")) {
                    byte[] bytes = format.initializationData.get(0);
                    parseHevcNalUnits("HDR10",bytes,0,bytes.length);
                }
                else if (format.sampleMimeType.equals("video/dolby-vision")) {
                    byte[] bytes = format.initializationData.get(0);
                    parseHevcNalUnits("Dolby-Vision",bytes,0,bytes.length);
                }
            }
        }
        else if (format.sampleMimeType.startsWith("audio/")) {

            if (format.channelCount!=Format.NO_VALUE)
                attributes.put("AUDIO_CHANNEL_COUNT",String.valueOf(format.channelCount));

            if (format.sampleRate!=Format.NO_VALUE)
                attributes.put("AUDIO_SAMPLING_RATE",String.valueOf(format.sampleRate));

            // Detect Dolby Atmos
            if (format.sampleMimeType.equals("audio/eac3-joc")) {
                attributes.put("AUDIO_DOLBY_ATMOS",String.valueOf(true));
            }
            else {
                attributes.remove("AUDIO_DOLBY_ATMOS");
            }
        }
        else {
            MediaLog.logDebug("CodecInfo","error unsupport track type " + format.sampleMimeType);
        }
    }

    public void clear() {
        attributes.clear();
    }

    /**
     * Returns the live map, not a copy, so later setter calls and clear() show through it.
     */
    public Map<String,String> getInfo() {
        return attributes;
    }

}
