/*
 * Rewrites an H.265 video parameter set so it carries timing info from a camera frame rate.
 * setPicPresent unescapes the NAL unit, then reads the header and VPS fields through one
 * BitStreamWriter, with profile_tier_level handling the profile block. It writes new timing fields
 * where vps_timing_info_present_flag sits, then the extension flag and trailing bits. The output
 * is rounded to whole bytes and re-escaped, and any failure returns null.
 */
package com.dorsara.libstream;

import android.util.Log;

public class H265VpsParser {
    private static final String TAG = "H265VpsParser";

    private static final int MAX_SUB_LAYERS = 8;
    private static final int TIME_INFO_MAX_SIZE = 64;

    protected BitStreamWriter writer;
    protected float cameraFps = 30;

    H265VpsParser() {
    }

    byte[] setPicPresent(byte[] vps, float cameraFps) {

        try {
            byte[] vps_rbsp = NalUtils.h264_nal_2_rbsp(vps);

            // Extra bytes hold the timing fields written after the copied part.
            byte[] out_buf = new byte[vps_rbsp.length + TIME_INFO_MAX_SIZE];

            writer = new BitStreamWriter(vps_rbsp, out_buf);
            this.cameraFps = cameraFps;

            if (writer.read_1_bit() != 0) {
                return null;  // first bit forbidden_zero_bit not zero
            }

            // Type 32 is the VPS NAL unit.
            int nal_unit_type = writer.read_uv(6);
            if (nal_unit_type != 32) {
                Log.e(TAG, "!! NAL Unit is not VPS");
                return null;
            }

            writer.read_uv(6); // nuh_layer_id
            writer.read_uv(3); // nuh_temporal_id_plus1

            writer.read_uv(4); // vps_video_parameter_set_id
            writer.read_1_bit();
            writer.read_1_bit();
            writer.read_uv(6); // vps_max_layers_minus1
            int vps_max_sub_layers_minus1 = writer.read_uv(3);

            writer.read_1_bit(); // vps_temporal_id_nesting_flag

            // 16 reserved bits
            writer.skip(16);

            profile_tier_level(vps_max_sub_layers_minus1);

            int vps_sub_layer_ordering_info_present_flag = writer.read_1_bit();

            // Without per-sub-layer info only the highest sub-layer's entry is coded: with
            // vps_max_sub_layers_minus1 2 the loop runs once, and with the flag set it runs three
            // times.
            int i = (vps_sub_layer_ordering_info_present_flag != 0) ? 0 : vps_max_sub_layers_minus1;
            for (; i <= vps_max_sub_layers_minus1; i++) {
                writer.read_ue(); // vps_max_dec_pic_buffering_minus1
                writer.read_ue(); // vps_max_num_reorder_pics
                writer.read_ue(); // vps_max_latency_increase_plus1
            }

            int vps_max_layer_id = writer.read_uv(6);
            int vps_num_layer_sets_minus1 = writer.read_ue();

            if (vps_num_layer_sets_minus1 > 0) {
                // One layer_id_included_flag per layer id for each layer set after the first, so
                // max_layer_id 0 with sets_minus1 2 gives 2 bits.
                int skip_bits = (vps_max_layer_id + 1) * vps_num_layer_sets_minus1;
                if (skip_bits > 0) {
                    writer.skip(skip_bits);
                }
            }

            // Writes at vps_timing_info_present_flag. vps_num_hrd_parameters is ue(v), so its
            // single 1 bit codes 0 and no HRD sets follow.
            if (cameraFps > 0) {
                // Timing information
                writer.write_1_bit(1);
                // vps_num_units_in_tick
                writer.write_n_bits(1000, 32);
                // vps_time_scale
                int scale = (int) (cameraFps * 1000);
                // HEVC frame rate is time_scale / num_units_in_tick, so 30 fps gives 30000 / 1000.
                writer.write_n_bits(scale, 32);
                // Flag vps_poc_proportional_to_timing
                writer.write_1_bit(0);
                // Flag vps_num_hrd_parameters
                writer.write_1_bit(1);
            } else {
                writer.write_1_bit(0);
            }
            // vps_extension_flag is 0, so trailing bits follow directly.
            writer.write_1_bit(0);

            writer.write_trailing_bits();

            int out_size = writer.currentOutPos();
            out_size = (out_size + 7) / 8;
            return NalUtils.restore_rbsp(out_buf, out_size);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Skips profile_tier_level without keeping values: 96 general bits, then per-sub-layer
     * presence flags padded to 16 bits, then the present sub-layer fields.
     */
    void profile_tier_level(int maxNumSubLayersMinus1) throws BitStreamReader.H264BitStreamReaderException {
        writer.read_u8(); // general profile space, tier and profile idc
        writer.skip(32); // general_profile_compatibility_flag
        writer.skip(48); // general constraint flags
        writer.read_u8(); // general_level_idc

        if (maxNumSubLayersMinus1 == 0) {
            return;
        }

        int i = 0;
        int reservedBits = 0;
        int[]  subLayerProfilePresent;
        int[]  subLayerLevelPresent;

        subLayerProfilePresent = new int[MAX_SUB_LAYERS];
        subLayerLevelPresent = new int[MAX_SUB_LAYERS];

        // flags
        for (i = 0; i < maxNumSubLayersMinus1; i++) {
            subLayerProfilePresent[i] = writer.read_1_bit();
            subLayerLevelPresent[i] = writer.read_1_bit();
        }

        if (maxNumSubLayersMinus1 > 0) {
            // 8 sub_layer_profile_tier_level_reserved_zero_2bits
            reservedBits = (8 - maxNumSubLayersMinus1) * 2;
            writer.skip(reservedBits);
        }

        for (i = 0; i < maxNumSubLayersMinus1; i++) {
            // 88 bits: profile space, tier, profile idc, 32 compatibility flags and 48 constraint
            // flags.
            if (subLayerProfilePresent[i] != 0) {
                // sub-layer profile fields
                writer.skip(88);
            }
            if (subLayerLevelPresent[i] != 0) {
                // sub_layer_level_idc
                writer.skip(8);
            }
        }
    }
}
