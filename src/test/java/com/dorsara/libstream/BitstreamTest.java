package com.dorsara.libstream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.os.SystemClock;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitstreamTest {

    static byte[] hex(String s) {
        String[] parts = s.trim().split(" ");
        byte[] out = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) out[i] = (byte) Integer.parseInt(parts[i], 16);
        return out;
    }

    // 1280x720 baseline SPS, level 3.1, POC type 2, no VUI
    static final byte[] SPS_NO_VUI = hex("67 42 C0 1F DA 01 40 16 E4");
    // 1920x1080 baseline SPS of two fields (frame_mbs_only 0): 1088 lines, crop_bottom 2
    static final byte[] SPS_FIELDS = hex("67 42 C0 28 DA 01 E0 11 1F 68");
    // baseline SPS whose POC cycle (2000 frames) is over the parser's cap
    static final byte[] SPS_OVER_CAP = hex("67 42 C0 1F D3 00 3E 8A 05 07 E4");
    // HEVC Main, level 3.1 VPS (with emulation prevention bytes)
    static final byte[] VPS = hex("40 01 0C 01 FF FF 01 60 00 00 03 00 90 00 00 03 00 00 03 00 5D 95 98 09");
    // the same with two temporal sub-layers, ordering info for each
    static final byte[] VPS_TWO_SUB_LAYERS = hex("40 01 0C 03 FF FF 01 60 00 00 03 00 90 00 00 03 00 00 03 00 5D 00 00 AD E0 48");

    private static VideoConfig config(String type) {
        VideoConfig config = new VideoConfig();
        config.type = type;
        config.fps = 30;
        return config;
    }

    @Test
    public void spsWithoutVuiGetsTimingAndPicStruct() {
        H264SpsInfo before = new H264SpsParser().parse(SPS_NO_VUI);
        assertEquals(1280, before.width);
        assertEquals(720, before.height);
        assertFalse(before.vui_parameters_present);

        SeiGenerator generator = new SeiGenerator(config(MediaFormat.MIMETYPE_VIDEO_AVC));
        H264SpsInfo info = new H264SpsParser().parse(generator.updateAvcSps(ByteBuffer.wrap(SPS_NO_VUI)));
        assertEquals(1280, info.width);
        assertEquals(720, info.height);
        assertTrue(info.vui_parameters_present);
        assertTrue(info.timing_info_present);
        assertTrue(info.pic_struct_present);

        // An SPS that can't be parsed (here still with its start code) is passed on as it came.
        byte[] withStartCode = hex("00 00 00 01 67 42 C0 1F DA 01 40 16 E4");
        assertArrayEquals(withStartCode, generator.updateAvcSps(ByteBuffer.wrap(withStartCode)));
    }

    @Test
    public void spsOfFieldsOrOverTheCapAndOneParserForBothJobs() {
        // field pictures crop in units of two frame lines a field line: 1088 - 2 * 4 = 1080
        H264SpsInfo fields = new H264SpsParser().parse(SPS_FIELDS);
        assertEquals(1920, fields.width);
        assertEquals(1080, fields.height);

        // an SPS over the cap is no SPS: parse gives null, the generator passes it on as it came
        assertNull(new H264SpsParser().parse(SPS_OVER_CAP));
        SeiGenerator generator = new SeiGenerator(config(MediaFormat.MIMETYPE_VIDEO_AVC));
        assertArrayEquals(SPS_OVER_CAP, generator.updateAvcSps(ByteBuffer.wrap(SPS_OVER_CAP)));

        // the parser that rewrote an SPS reads the rewritten one by its own bits
        H264SpsParser parser = new H264SpsParser();
        assertTrue(parser.parse(parser.setPicPresent(SPS_NO_VUI, 30)).timing_info_present);
    }

    /** The VPS that the generator gives for the source, read up to its timing info (30 fps). */
    private static void assertVpsTiming(SeiGenerator generator, byte[] source, int subLayers) throws Exception {
        byte[] vps = NalUtils.h264_nal_2_rbsp(generator.updateHevcVps(source));
        BitStreamReader r = new BitStreamReader(vps, vps.length);
        // header .. profile_tier_level, whose sub-layer flags take 16 bits when there is more than one
        r.skip(16 + 4 + 2 + 6 + 3 + 1 + 16 + 96 + (subLayers > 1 ? 16 : 0));
        r.skip(1); // vps_sub_layer_ordering_info_present_flag, set: a set of three per sub-layer
        for (int i = 0; i < 3 * subLayers; i++) r.read_ue();
        r.skip(6); // vps_max_layer_id
        assertEquals(0, r.read_ue()); // vps_num_layer_sets_minus1
        assertEquals(1, r.read_1_bit()); // vps_timing_info_present_flag
        assertEquals(1000, r.read_uv(32));
        assertEquals(30000, r.read_uv(32));
    }

    @Test
    public void vpsGetsTimingAndSeiCarriesWallClockTime() throws Exception {
        SeiGenerator generator = new SeiGenerator(config(MediaFormat.MIMETYPE_VIDEO_HEVC));
        assertVpsTiming(generator, VPS, 1);
        assertVpsTiming(generator, VPS_TWO_SUB_LAYERS, 2);

        // Camera time in ns, frame time in us: the time code is the wall clock 2 s from now.
        generator.updateCameraTimestamp(SystemClock.elapsedRealtimeNanos());
        long expected = (System.currentTimeMillis() + 2000) / 1000 % 86400;
        byte[] sei = NalUtils.h264_nal_2_rbsp(generator.getSeiData(SystemClock.elapsedRealtimeNanos() / 1000 + 2000000));
        assertEquals(39, (sei[0] >> 1) & 0x3F);
        assertEquals(136, sei[2] & 0xFF); // time_code
        BitStreamReader r = new BitStreamReader(sei, sei.length);
        r.skip(32 + 2 + 1 + 1 + 5 + 1 + 1 + 1 + 9);
        int seconds = r.read_uv(6), minutes = r.read_uv(6), hours = r.read_uv(5);
        long diff = Math.floorMod(hours * 3600 + minutes * 60 + seconds - expected, 86400);
        assertTrue("time code off by " + diff + " s", diff <= 1 || diff >= 86399);
    }
}
