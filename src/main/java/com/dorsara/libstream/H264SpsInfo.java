package com.dorsara.libstream;

/**
 * Fields that H264SpsParser extracts from an SPS.
 */
public class H264SpsInfo {
    public int width;
    public int height;
    public int num_reorder_frames;
    public int time_offset_length;
    public boolean vui_parameters_present;
    public boolean timing_info_present;
    public boolean pic_struct_present;
}
