package com.dorsara.libstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

    @Test
    public void spsWithoutVuiGetsTimingAndPicStruct() {
        H264SpsInfo before = new H264SpsParser().parse(SPS_NO_VUI);
        assertEquals(1280, before.width);
        assertEquals(720, before.height);
        assertTrue(!before.vui_parameters_present);

        byte[] sps = new H264SpsParser().setPicPresent(SPS_NO_VUI, 30f);
        H264SpsInfo info = new H264SpsParser().parse(sps);
        assertEquals(1280, info.width);
        assertEquals(720, info.height);
        assertTrue(info.vui_parameters_present);
        assertTrue(info.timing_info_present);
        assertTrue(info.pic_struct_present);
    }
}
