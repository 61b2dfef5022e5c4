/*
 * Parses an H.264 sequence parameter set NAL unit to fill an H264SpsInfo with picture size, VUI
 * presence, timing, picture-structure and reorder details. It can also rewrite the SPS so it
 * carries timing from a camera frame rate and has pic_struct_present_flag set. Both entry points
 * first strip emulation prevention bytes, then follow the same field-by-field path:
 * seq_parameter_set_data, then read_vui_parameters with hrd_parameters, or append_vui_parameters
 * when a rewritten SPS had no VUI. The reader, writer, cameraFps and info fields carry state
 * between these methods, so an entry point must set them before parsing starts.
 */
package com.dorsara.libstream;

public class H264SpsParser
{
    H264SpsParser()
    {
    }

    /**
     * One result object per parser: both entry points fill and return this same instance, so a
     * field that a later call does not reach keeps its value from an earlier call.
     */
    public H264SpsInfo info = new H264SpsInfo();

    /**
     * Source of bits for every parsing method; in setPicPresent it is the same object as writer,
     * so the shared methods read through the writer.
     */
    protected BitStreamReader reader;
    /**
     * Set only by setPicPresent and cleared by parse; together with a positive cameraFps, it
     * switches read_vui_parameters from reading timing info to writing it.
     */
    protected BitStreamWriter writer;
    /**
     * Frame rate used for the written timing info; zero or less means timing is not written.
     */
    protected float cameraFps = 0;

    // H.264 / AVC / MPEG-4 part 10

    private void skip_scaling_list(int sizeOfScalingList) throws BitStreamReader.H264BitStreamReaderException
    {

        int  j, delta_scale;
        int last_scale = 8;
        int next_scale = 8;

        // Reads one delta per entry until a delta brings next_scale to zero. After that the list
        // repeats last_scale and carries no more bits, so breaking early consumes exactly the
        // coded bits.
        for( j = 0; j < sizeOfScalingList; j++ )
        {
            if( next_scale != 0 )
            {
                delta_scale = reader.read_se();
                // Adding 256 keeps the sum non-negative before the modulo: last_scale 8 with delta
                // -20 gives 244, and delta -8 gives 0, which ends the list.
                next_scale = ( last_scale + delta_scale + 256 ) % 256;
            }

            last_scale = ( next_scale == 0 ) ? last_scale : next_scale;
            if( next_scale == 0 ) break;
        }
    }

    private boolean hrd_parameters() throws BitStreamReader.H264BitStreamReaderException
    {

        int  SchedSelIdx;

        int cpb_cnt_minus1 = reader.read_ue();
        // The 1024 cap bounds the loop on corrupt input. Returning false makes read_vui_parameters
        // stop before reading any further fields.
        if (cpb_cnt_minus1 > 1024) {
            return false;
        }
        reader.skip(8); // bit_rate_scale, cpb_size_scale

        // One bit-rate, size and CBR entry is read per scheduler, cpb_cnt_minus1 + 1 in all, so a
        // value of 0 still reads one set.
        for (SchedSelIdx = 0; SchedSelIdx <= cpb_cnt_minus1; SchedSelIdx++) {
            reader.read_ue(); // bit_rate_value_minus1[ SchedSelIdx ]
            reader.read_ue(); // cpb_size_value_minus1[ SchedSelIdx ]
            reader.skip(1); // cbr_flag[ SchedSelIdx ]
        }

        // Skips the three 5-bit delay-length fields (initial CPB removal, CPB removal and DPB
        // output) that come before time_offset_length.
        reader.skip(15);
        int time_offset_length = reader.read_uv(5);
        if (time_offset_length > 0) {
            // Only the first non-zero value is kept. With both NAL and VCL HRD present the NAL one
            // wins, and a value from an earlier parse on this parser is not replaced.
            if (info.time_offset_length == 0) {
                info.time_offset_length = time_offset_length;
            }
        }

        return true;
    }

    /**
     * Reads SPS fields in bitstream order and keeps only those needed for size and VUI; with
     * append_vui the VUI flag is forced on and timing is rewritten through the writer. Any
     * exception, such as running out of bits, is printed and turned into null, and info may then
     * be partly filled.
     */
    private H264SpsInfo seq_parameter_set_data(boolean append_vui) {
        try {
            // seq_parameter_set_data( )

            int profile_idc = reader.read_u8();

            reader.skip(16);  // constraint flags, level_idc

            reader.read_ue();  // seq_parameter_set_id

            // These profile_idc values carry chroma format, bit depth and scaling matrix fields;
            // other profiles go straight to log2_max_frame_num_minus4.
            if (profile_idc == 100 || profile_idc == 110 || profile_idc == 122
                    || profile_idc == 244 || profile_idc == 44 || profile_idc == 83 || profile_idc == 86
                    || profile_idc == 118 || profile_idc == 128 || profile_idc == 138 || profile_idc == 144) {

                int chroma_format_idc = reader.read_ue();

                if (chroma_format_idc == 3) {
                    reader.skip(1);  // separate_colour_plane_flag
                }

                reader.read_ue();  // bit_depth_luma_minus8
                reader.read_ue();  // bit_depth_chroma_minus8
                reader.skip(1);  // qpprime_y_zero_transform_bypass_flag

                int qmatrix = reader.read_1_bit();

                if (qmatrix != 0) {
                    // There are eight scaling lists, or twelve for 4:4:4 (chroma_format_idc 3):
                    // the first six are 4x4 with 16 entries, the rest 8x8 with 64.
                    for (int k = 0; k < ((chroma_format_idc != 3) ? 8 : 12); k++) {
                        qmatrix = reader.read_1_bit();
                        if (qmatrix != 0) {
                            if (k < 6) {
                                skip_scaling_list(16); // scaling_list()
                            } else {
                                skip_scaling_list(64); // scaling_list()
                            }
                        }
                    }
                }
            }

            reader.read_ue();  // log2_max_frame_num_minus4

            int pic_order_cnt_type = reader.read_ue();

            // Type 2 has no extra fields here.
            if (pic_order_cnt_type == 0) {
                reader.read_ue();  // log2_max_pic_order_cnt_lsb_minus4
            } else if (pic_order_cnt_type == 1) {
                reader.skip(1);  // delta_pic_order_always_zero_flag
                reader.read_se();  // offset_for_non_ref_pic
                reader.read_se();  // offset_for_top_to_bottom_field
                int num_ref_frames_in_pic_order_cnt_cycle = reader.read_ue();
                // Bounds the loop on corrupt counts; the null reaches callers as a parse failure.
                if (num_ref_frames_in_pic_order_cnt_cycle > 1024) {
                    return null;
                }
                for (int i = 0; i < num_ref_frames_in_pic_order_cnt_cycle; i++) {
                    reader.read_se();
                }
            }
            reader.read_ue();  // max_num_ref_frames

            reader.skip(1);  // gaps_in_frame_num_value_allowed_flag

            // ... extracted general video stream params

            int pic_width_in_mbs_minus1 = reader.read_ue();
            int pic_height_in_map_units_minus1 = reader.read_ue();
            int frame_mbs_only_flag = reader.read_1_bit();

            if (frame_mbs_only_flag == 0) reader.skip(1);  // mb_adaptive_frame_field_flag

            reader.skip(1); // direct_8x8_inference_flag

            int frame_cropping_flag = reader.read_1_bit();

            int crop_left = 0;
            int crop_right = 0;
            int crop_top = 0;
            int crop_bottom = 0;

            if (frame_cropping_flag != 0) {
                crop_left = reader.read_ue();
                crop_right = reader.read_ue();
                crop_top = reader.read_ue();
                crop_bottom = reader.read_ue();
            }

            // Crop offsets count in 2-sample units, and vertically in 4 with frame_mbs_only 0
            // (two fields). Example: width_minus1 119 gives 1920; height_minus1 67 with
            // frame_mbs_only 1 gives 1088, and crop_bottom 4 brings it to 1080.
            info.width = (pic_width_in_mbs_minus1 + 1) * 16 - crop_left * 2 - crop_right * 2;
            info.height = (2 - frame_mbs_only_flag) * ((pic_height_in_map_units_minus1 + 1) * 16
                    - crop_top * 2 - crop_bottom * 2);

            // update_1_bit(1) sets the output VUI flag to 1. A non-zero result leads to editing
            // the existing VUI, and zero leads to appending a new one after the flag.
            if (append_vui) {
                if (writer.update_1_bit(1) != 0) {
                    read_vui_parameters(true);
                } else {
                    append_vui_parameters();
                }
            } else {
                int vui_parameters_present_flag = reader.read_1_bit();
                info.vui_parameters_present = vui_parameters_present_flag != 0;
                if (vui_parameters_present_flag != 0) {
                    read_vui_parameters(append_vui);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return info;
    }

    /**
     * Walks the VUI fields in order and keeps timing presence, pic_struct presence and
     * num_reorder_frames. With appending true, pic_struct_present_flag is forced to 1; with a
     * writer and a positive cameraFps, the timing info is replaced.
     */
    void read_vui_parameters(boolean appending) throws BitStreamReader.H264BitStreamReaderException
    {
        int aspect_ratio_info_present_flag = reader.read_1_bit();
        if (aspect_ratio_info_present_flag != 0) {
            int aspect_ratio_idc = reader.read_u8();

            // 255 is Extended_SAR, the only value followed by an explicit sample aspect width and
            // height.
            if (aspect_ratio_idc == 0xFF) {
                reader.skip(32);  // sar_width u(16) sar_height u(16)
            }
        }

        int overscan_info_present_flag = reader.read_1_bit();
        if (overscan_info_present_flag != 0) {
            reader.skip(1);  // overscan_appropriate_flag
        }

        int video_signal_type_present_flag = reader.read_1_bit();
        if (video_signal_type_present_flag != 0) {
            reader.skip(4);  // video_format u(3) video_full_range_flag  u(1)
            int colour_description_present_flag = reader.read_1_bit();
            if (colour_description_present_flag != 0) {
                reader.skip(24);  // colour_primaries u(8) transfer_characteristics u(8) matrix_coefficients u(8)
            }
        }

        int chroma_loc_info_present_flag = reader.read_1_bit();
        if (chroma_loc_info_present_flag != 0) {
            reader.read_ue();  // chroma_sample_loc_type_top_field
            reader.read_ue();  // chroma_sample_loc_type_bottom_field
        }

        if (writer != null && cameraFps > 0) {
            // Forces timing_info_present_flag to 1. If the input already had timing, its 65 bits
            // (two 32-bit fields and fixed_frame_rate_flag) are dropped from the input so the new
            // values take their place.
            if (writer.update_1_bit(1) != 0) {
                writer.skip_reader(65);
            }
            // H.264 frame rate is time_scale / (2 * num_units_in_tick), so 30 fps gives 60000 /
            // 2000 = 30, and 29.97 gives 59940.
            int time_scale = (int) (cameraFps * 2000);
            int num_units_in_tick = 1000;
            writer.write_n_bits(num_units_in_tick, 32);
            writer.write_n_bits(time_scale, 32);
            writer.write_1_bit(0); // fixed

        } else {
            int timing_info_present_flag = reader.read_1_bit();
            info.timing_info_present = timing_info_present_flag != 0;
            if (timing_info_present_flag != 0) {
                reader.skip(65);
            }
        }

        int nal_hrd_parameters_present_flag = reader.read_1_bit();
        // A false result means a rejected HRD count; the remaining VUI fields are then left unread
        // and their info values untouched.
        if (nal_hrd_parameters_present_flag != 0 && !hrd_parameters()) return;

        int vcl_hrd_parameters_present_flag = reader.read_1_bit();
        if (vcl_hrd_parameters_present_flag != 0 && !hrd_parameters()) return;

        if (nal_hrd_parameters_present_flag != 0 || vcl_hrd_parameters_present_flag != 0) {
            reader.skip(1);  // low_delay_hrd_flag
        }

        if (appending && writer != null) {
            writer.update_1_bit(1); // pic_struct_present_flag
            info.pic_struct_present = true;
        } else {
            int pic_struct_present_flag = reader.read_1_bit();
            info.pic_struct_present = pic_struct_present_flag != 0;
        }

        int bitstream_restriction_flag = reader.read_1_bit();
        // Skips motion_vectors_over_pic_boundaries_flag and the four ue fields for byte and bit
        // limits and motion vector lengths, reads max_num_reorder_frames, then skips
        // max_dec_frame_buffering.
        if (bitstream_restriction_flag != 0) {
            reader.skip(1);
            reader.read_ue();
            reader.read_ue();
            reader.read_ue();
            reader.read_ue();
            info.num_reorder_frames = reader.read_ue();
            reader.read_ue();
        }
        reader.skip(1);  // byte alignment
    }

    /**
     * Writes a minimal VUI for an SPS that had none. Only timing info (when cameraFps is positive)
     * and pic_struct_present_flag are set; every other section is marked absent.
     */
    void append_vui_parameters() throws BitStreamReader.H264BitStreamReaderException
    {
        int vui_parameters_present_flag = 1;
        // The flag itself is already in the output: seq_parameter_set_data wrote it with
        // update_1_bit(1). Writing it again here would shift every VUI field by one bit.
        info.vui_parameters_present = vui_parameters_present_flag != 0;
        int aspect_ratio_info_present_flag = 0;
        writer.write_1_bit(aspect_ratio_info_present_flag);
        int overscan_info_present_flag = 0;
        writer.write_1_bit(overscan_info_present_flag);
        int video_signal_type_present_flag = 0;
        writer.write_1_bit(video_signal_type_present_flag);
        int chroma_loc_info_present_flag = 0;
        writer.write_1_bit(chroma_loc_info_present_flag);
        if (cameraFps <= 0) {
            int timing_info_present_flag = 0;
            writer.write_1_bit(timing_info_present_flag);
        } else {
            int timing_info_present_flag = 1;
            writer.write_1_bit(timing_info_present_flag);
            // Uses the same doubled scale as read_vui_parameters: 25 fps gives time_scale 50000
            // over 2 * 1000 ticks.
            int time_scale = (int) (cameraFps * 2000);
            int num_units_in_tick = 1000;
            writer.write_n_bits(num_units_in_tick, 32);
            writer.write_n_bits(time_scale, 32);
            writer.write_1_bit(0); // fixed
        }
        int nal_hrd_parameters_present_flag = 0;
        writer.write_1_bit(nal_hrd_parameters_present_flag);
        int vcl_hrd_parameters_present_flag = 0;
        writer.write_1_bit(vcl_hrd_parameters_present_flag);
        int pic_struct_present_flag = 1;
        writer.write_1_bit(pic_struct_present_flag);
        int bitstream_restriction_flag = 0;
        writer.write_1_bit(bitstream_restriction_flag);
        writer.write_1_bit(1); // stop bit
    }

    /**
     * Returns the shared info on success, or null when the NAL type is not 7 (SPS) or parsing
     * throws.
     */
    public H264SpsInfo parse(byte[] sps) {
        try {
            // Emulation prevention bytes are removed first so the bit reader sees plain syntax
            // bits.
            byte[] sps_rbsp = NalUtils.h264_nal_2_rbsp(sps);

            reader = new BitStreamReader(sps_rbsp, sps_rbsp.length);
            // The first byte is the NAL header, and its low five bits are the unit type.
            int header = reader.read_u8();
            if ((header & 0x1F) != 7) {
                return null;  // wrong data
            }
            // A writer left by setPicPresent would take the timing flag from its own bits.
            writer = null;
            return seq_parameter_set_data(false);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns a rewritten SPS NAL unit with timing from cameraFps and pic_struct_present_flag set,
     * or null on a wrong type or a failed parse.
     */
    byte[] setPicPresent(byte[] sps, float cameraFps) {
        try {
            byte[] sps_rbsp = NalUtils.h264_nal_2_rbsp(sps);
            // extra room for the VUI bits that get written
            byte[] out_buf = new byte[sps_rbsp.length + 40];

            writer = new BitStreamWriter(sps_rbsp, out_buf);
            reader = writer;
            this.cameraFps = cameraFps;

            int header = writer.read_u8();

            if ((header & 0x1F) != 7) {
                return null;  // wrong data
            }
            if (seq_parameter_set_data(true) == null) {
                return null;  // the rewrite stopped part way
            }
            // currentOutPos counts bits and is rounded up to whole bytes, so 203 bits give 26
            // bytes; restore_rbsp then puts emulation prevention bytes back.
            int out_size = writer.currentOutPos();
            out_size = (out_size + 7) / 8;
            return NalUtils.restore_rbsp(out_buf, out_size);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
