/*
 * Builds timecode SEI NAL units for H.264 and H.265 streams, stamping each frame with a time of
 * day that TrustedTime derives from the frame's presentation time. Callers keep TrustedTime synced
 * through updateCameraTimestamp or setPreciseTime and pass the encoder's parameter set through
 * updateAvcSps or updateHevcVps, which also sets the AVC time_offset width. They then call
 * getSeiData for each frame. The codec type picks an AVC pic_timing payload or an HEVC time_code
 * payload. Both are bit-packed by BitStreamWriter into a 100-byte buffer, and the bytes used are
 * passed through NalUtils.restore_rbsp.
 */
package com.dorsara.libstream;

import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Date;

public class SeiGenerator
{
    static final byte[] H264_ACCESS_DELIMITER = { 9, (byte)240, 0, 0, 0, 1 };

    private static final String TAG = "SeiGenerator";

    /**
     * Fixed size of the buffer each SEI is packed into; the AVC payload with the default 24-bit
     * time_offset is only about 65 bits.
     */
    private static final int MAX_SEI_LENGTH = 100;
    private static final byte PAYLOAD_TYPE_PIC_TIMING = 1;
    private static final long SEC_PER_DAY = 24 * 60 * 60;
    private static final byte H264_NAL_SEI_PREFIX_TYPE = 6;
    private static final byte H265_NAL_SEI_PREFIX_TYPE = 39;
    /**
     * As a byte, -120 has the bit pattern 0x88 (136), the HEVC time_code payload type.
     */
    private static final byte PAYLOAD_TYPE_TIME_CODE = -120;

    private final String codecType;
    private final float fps;
    private final TrustedTime ntpTime;

    /**
     * Width of the zero time_offset field in the AVC pic_timing payload. It starts at 24 and is
     * replaced only when a parsed SPS reports a positive length. The HEVC path does not use it.
     */
    private int time_offset_len;

    SeiGenerator(VideoConfig codecConfig)
    {
        this.codecType = codecConfig.type;
        this.fps = codecConfig.fps;
        this.ntpTime = new TrustedTime();
        this.time_offset_len = 24; // fix if changed in SPS
    }

    // Camera timestamps come in nanoseconds (SurfaceTexture / System.nanoTime), as TrustedTime.sync
    // reads them.
    public void updateCameraTimestamp(long localTimestampNs)
    {
        ntpTime.sync(localTimestampNs);
    }

    public void setPreciseTime(Date date)
    {
        ntpTime.setPreciseTime(date);
    }

    public byte[] updateAvcSps(ByteBuffer spsBuffLive)
    {
        // Copies every remaining byte, which leaves the caller's buffer position at its limit.
        byte[] src = new byte[spsBuffLive.limit() - spsBuffLive.position()];
        spsBuffLive.get(src, 0, spsBuffLive.limit() - spsBuffLive.position());
        StringBuilder log = new StringBuilder();
        log.append("Source SPS: ");
        for (final byte b : src)
        {
            log.append(String.format("%02X ", b));
        }
        Log.i(TAG, log.toString());

        H264SpsParser parser = new H264SpsParser();
        byte[] sps = parser.setPicPresent(src, fps);
        // setPicPresent gives null when the SPS can't be parsed: keep the source SPS then.
        if (sps == null) sps = src;
        // parser.info is filled by the setPicPresent call above; a length of zero or less keeps
        // the previous width.
        int newTimeOffsetLen = parser.info.time_offset_length;
        if (newTimeOffsetLen > 0)
        {
            time_offset_len = newTimeOffsetLen;
        }

        log = new StringBuilder();
        log.append("Updated SPS: ");
        for (final byte b : sps)
        {
            log.append(String.format("%02X ", b));
        }
        Log.i(TAG, log.toString());

        return sps;
    }

    public byte[] updateHevcVps(byte[] src)
    {
        StringBuilder log = new StringBuilder();
        log.append("Source VPS: ");
        for (final byte b : src)
        {
            log.append(String.format("%02X ", b));
        }
        Log.i(TAG, log.toString());

        H265VpsParser parser = new H265VpsParser();
        byte[] vps = parser.setPicPresent(src, fps);
        // setPicPresent gives null when the VPS can't be parsed: keep the source VPS then.
        if (vps == null) vps = src;

        log = new StringBuilder();
        log.append("Updated VPS: ");
        for (final byte b : vps)
        {
            log.append(String.format("%02X ", b));
        }
        Log.i(TAG, log.toString());

        return vps;
    }

    /**
     * ptsUs is the frame's presentation time in microseconds (MediaCodec's presentationTimeUs, on
     * the camera clock): TrustedTime.getSystemTime divides it by 1000 to get milliseconds.
     */
    public byte[] getSeiData(long ptsUs)
    {
        // Any codec type other than the AVC MIME string, null included, takes the HEVC path.
        if (MediaFormat.MIMETYPE_VIDEO_AVC.equals(codecType))
        {
            return getAvcTimecode(ptsUs);
        }
        else
        {
            return getHevcTimecode(ptsUs);
        }
    }

    private byte[] getAvcTimecode(long ptsUs)
    {
        long timestampMs = ntpTime.getSystemTime(ptsUs);

        byte[] sei = new byte[MAX_SEI_LENGTH];
        BitStreamWriter writer = new BitStreamWriter(null, sei);

        try
        {
            writer.write_1_bit(0);  // forbidden_bit
            writer.write_n_bits(0, 2);   // nal_ref_idc
            writer.write_n_bits(H264_NAL_SEI_PREFIX_TYPE, 5);   // NAL type
            writer.write_n_bits(PAYLOAD_TYPE_PIC_TIMING, 8); // Payload type
            // Paired with updateSize after the payload bits are written; the size cannot be filled
            // in before then.
            writer.reserveSize();       // Payload size
            writer.write_n_bits(0, 4);  // pic_struct

            writer.write_1_bit(1);  //  clock_timestamp_flag[ i ]
            writer.write_n_bits(0, 2);   // clock_ct_type
            writer.write_1_bit(0);  // nuit_field_based_flag
            writer.write_n_bits(0, 5);   // counting_type

            writer.write_1_bit(1);   // full_timestamp_flag
            writer.write_1_bit(0);   // discontinuity_flag
            writer.write_1_bit(0);   // cnt_dropped_flag

            // The millisecond remainder is scaled to a frame index, with fps truncated to an int
            // (29.97 becomes 29). For timestampMs 45,296,500 at 30 fps: 500 * 30 / 1000 = 15
            // frames.
            long frames = (timestampMs % 1000) * (int)fps / 1000;

            long timestampParts;
            long timestampTime = timestampMs / 1000;
            // Taking seconds modulo one day keeps hours within 0..23, which fits the 5-bit field.
            // Continuing the example, 45,296 s gives 12 h, 34 min and 56 s.
            timestampParts = timestampTime % SEC_PER_DAY;

            int hours = (int)(timestampParts / 3600);
            int minutes = (int)((timestampParts / 60) % 60);
            int seconds = (int)(timestampParts % 60);

            // n_frames is 8 bits in the AVC pic_timing payload and 9 bits in the HEVC time_code
            // payload.
            writer.write_n_bits(frames, 8);
            writer.write_n_bits(seconds, 6);
            writer.write_n_bits(minutes, 6);
            writer.write_n_bits(hours, 5);

            if (time_offset_len > 0)
            {   //time_offset
                // A zero value is written at exactly the width taken from the SPS, so the payload
                // length agrees with what decoders expect.
                writer.write_n_bits(0, time_offset_len);
            }

            writer.updateSize();        // Payload size
            writer.alignByte();
            // 0x80 is the stop bit followed by seven zero bits.
            writer.write_n_bits(128, 8); // NAL rbsp_trailing_bits

            // Rounds the bit count up to whole bytes: for example, 90 bits gives 12 bytes.
            return NalUtils.restore_rbsp(sei, (writer.currentOutPos() + 7) / 8);
        }
        catch (BitStreamReader.H264BitStreamReaderException e)
        {
            e.printStackTrace();
            // On a writer failure the caller receives null instead of SEI bytes.
            return null;
        }
    }

    private byte[] getHevcTimecode(long ptsUs)
    {
        long timestampMs = ntpTime.getSystemTime(ptsUs);

        byte[] sei = new byte[MAX_SEI_LENGTH];
        BitStreamWriter writer = new BitStreamWriter(null, sei);

        try
        {
            // Two-byte HEVC NAL header: forbidden bit, type 39 (prefix SEI), layer id 0, temporal
            // id plus one = 1.
            writer.write_1_bit(0);
            writer.write_n_bits(H265_NAL_SEI_PREFIX_TYPE, 6);
            writer.write_n_bits(0, 6);
            writer.write_n_bits(1, 3);

            writer.write_n_bits(PAYLOAD_TYPE_TIME_CODE, 8);
            writer.reserveSize();

            // num_clock_ts = 1, so exactly one clock timestamp set follows.
            writer.write_n_bits(1, 2);
            writer.write_1_bit(1);  // clock_timestamp_flag
            // units_field_based_flag, then a 5-bit counting_type of 0 and full_timestamp_flag = 1,
            // so seconds, minutes and hours are all written unconditionally.
            writer.write_1_bit(1);
            writer.write_n_bits(0, 5);
            writer.write_1_bit(1);
            writer.write_1_bit(0);  // discontinuity_flag
            writer.write_1_bit(0);  // cnt_dropped_flag

            long frames = (timestampMs % 1000 ) * (int)fps / 1000;

            long timestampTime = timestampMs / 1000;
            long timestampParts = timestampTime % SEC_PER_DAY;

            int hours = (int)(timestampParts / 3600);
            int minutes = (int)((timestampParts / 60) % 60);
            int seconds = (int)(timestampParts % 60);

            writer.write_n_bits(frames, 9);
            writer.write_n_bits(seconds, 6);
            writer.write_n_bits(minutes, 6);
            writer.write_n_bits(hours, 5);
            // A length of 0 means no time_offset_value follows.
            writer.write_n_bits(0, 5);  // time_offset_length

            writer.updateSize();        // Payload size
            writer.alignByte();
            writer.write_n_bits(128, 8); // NAL rbsp_trailing_bits

            return NalUtils.restore_rbsp(sei, (writer.currentOutPos() + 7) / 8);
        }
        catch (BitStreamReader.H264BitStreamReaderException e)
        {
            e.printStackTrace();
            return null;
        }
    }
}
