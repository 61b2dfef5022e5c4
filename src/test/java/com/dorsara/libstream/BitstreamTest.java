package com.dorsara.libstream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
    // HEVC Main, level 3.1 VPS (with emulation prevention bytes)
    static final byte[] VPS = hex("40 01 0C 01 FF FF 01 60 00 00 03 00 90 00 00 03 00 00 03 00 5D 95 98 09");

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
    public void vpsGetsTimingAndSeiCarriesWallClockTime() throws Exception {
        SeiGenerator generator = new SeiGenerator(config(MediaFormat.MIMETYPE_VIDEO_HEVC));
        byte[] vps = NalUtils.h264_nal_2_rbsp(generator.updateHevcVps(VPS));
        BitStreamReader r = new BitStreamReader(vps, vps.length);
        r.skip(16 + 4 + 2 + 6 + 3 + 1 + 16 + 96); // header .. profile_tier_level, one sub-layer
        r.skip(1); // vps_sub_layer_ordering_info_present_flag
        for (int i = 0; i < 3; i++) r.read_ue();
        r.skip(6); // vps_max_layer_id
        assertEquals(0, r.read_ue()); // vps_num_layer_sets_minus1
        assertEquals(1, r.read_1_bit()); // vps_timing_info_present_flag
        assertEquals(1000, r.read_uv(32));
        assertEquals(30000, r.read_uv(32));

        // Camera time in ns, frame time in us: the time code is the wall clock 2 s from now.
        generator.updateCameraTimestamp(SystemClock.elapsedRealtimeNanos());
        long expected = (System.currentTimeMillis() + 2000) / 1000 % 86400;
        byte[] sei = NalUtils.h264_nal_2_rbsp(generator.getSeiData(SystemClock.elapsedRealtimeNanos() / 1000 + 2000000));
        assertEquals(39, (sei[0] >> 1) & 0x3F);
        assertEquals(136, sei[2] & 0xFF); // time_code
        r = new BitStreamReader(sei, sei.length);
        r.skip(32 + 2 + 1 + 1 + 5 + 1 + 1 + 1 + 9);
        int seconds = r.read_uv(6), minutes = r.read_uv(6), hours = r.read_uv(5);
        long diff = Math.floorMod(hours * 3600 + minutes * 60 + seconds - expected, 86400);
        assertTrue("time code off by " + diff + " s", diff <= 1 || diff >= 86399);
    }
}
