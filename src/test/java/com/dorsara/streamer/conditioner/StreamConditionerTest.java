/*
 * Checks ConnectionStatistics and the adaptive-bitrate conditioners against a CountingStreamer
 * whose TCP and SRT counters the test sets directly. The conditioners do their work on the main
 * looper, so seconds(), which advances Robolectric's clock, is what drives them. Assertions read
 * the rate the conditioner last passed to changeBitRate.
 */
package com.dorsara.streamer.conditioner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorsara.libcommon.ConnectionStatistics;
import com.dorsara.libsrtsender.CBytePerfMon;
import com.dorsara.libstream.Streamer;
import com.dorsara.libstream.TcpStats;
import com.dorsara.streamer.Formatter;
import com.dorsara.streamer.settingsutils.Settings;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StreamConditionerTest {

    /** A streamer whose connection 1 is RTMP and 2 is SRT, with counters the test sets. */
    static class CountingStreamer extends Streamer {
        final TcpStats tcp = new TcpStats();
        final CBytePerfMon srt = new CBytePerfMon();
        int bitRate;

        CountingStreamer() {
            super(10);
        }

        /**
         * Only id 1 has TCP stats and only id 2 SRT stats; every other id gets null, as with a
         * connection of the other protocol.
         */
        @Override public TcpStats getTcpStats(int id) { return id == 1 ? tcp : null; }
        @Override public CBytePerfMon getSrtStats(int id) { return id == 2 ? srt : null; }
        /**
         * The rate is recorded, not applied, so the test can read each choice.
         */
        @Override public void changeBitRate(int bitRate) { this.bitRate = bitRate; }
        @Override public void startVideoCapture() { }
        @Override public void stopVideoCapture() { }
        @Override public void toggleTorch() { }
        @Override public void requestSyncFrame() { }
        @Override public float getFps() { return 30; }
        @Override public String getVideoCodecType() { return "video/avc"; }
        @Override public void setPreciseTime(Date date) { }
    }

    private static void seconds(int s) {
        ShadowLooper.idleMainLooper(s, java.util.concurrent.TimeUnit.SECONDS);
    }

    @Test
    public void statisticsFromCounters() {
        CountingStreamer streamer = new CountingStreamer();
        ConnectionStatistics rtmp = new ConnectionStatistics();
        ConnectionStatistics srt = new ConnectionStatistics();
        rtmp.init();
        srt.init();
        // Worked: 250,000 bytes in 2 s is 125,000 B/s, or 1,000,000 bit/s. SRT's 500,000 bytes
        // give 2,000,000.
        streamer.tcp.bytesSent = 250_000;
        streamer.srt.byteSentTotal = 500_000;
        // Three dropped packets since init() make SRT's loss increasing; RTMP has none yet.
        streamer.srt.pktSndDropTotal = 3;
        seconds(2);
        rtmp.update(streamer, 1);
        srt.update(streamer, 2);
        assertEquals(1_000_000, rtmp.getBandwidth());
        assertEquals(250_000, rtmp.getTraffic());
        assertFalse(rtmp.isDataLossIncreasing());
        assertEquals(2_000_000, srt.getBandwidth());
        assertTrue(srt.isDataLossIncreasing());
        Formatter formatter = new Formatter(RuntimeEnvironment.getApplication());
        assertEquals("2.0 Mbps", formatter.bandwidthToString(srt.getBandwidth()));
        // 3725 s is 1 h, 2 min, 5 s.
        assertEquals("01:02:05", formatter.timeToString(3725));

        seconds(1);
        // No bytes are sent in this second, so RTMP bandwidth is 0. Its two new skipped frames
        // count as rising loss, while SRT's drop count stays at 3 and no longer rises.
        streamer.tcp.videoFramesSkipped = 2;
        rtmp.update(streamer, 1);
        srt.update(streamer, 2);
        assertEquals(0, rtmp.getBandwidth());
        assertTrue(rtmp.isDataLossIncreasing());
        assertFalse(srt.isDataLossIncreasing());
    }

    @Test
    public void lowersWhileFramesAreLostAndRaisesWhenTheyStop() {
        // The OFF setting makes no conditioner at all.
        assertNull(StreamConditionerBase.newConditioner(Settings.ADAPTIVE_BITRATE_OFF, 4_000_000));
        CountingStreamer streamer = new CountingStreamer();
        StreamConditionerBase conditioner = StreamConditionerBase.newConditioner(Settings.ADAPTIVE_BITRATE_LOG_DESC, 4_000_000);
        conditioner.addConnection(1);
        conditioner.start(streamer);
        // start() applies the full 4,000,000 at once.
        assertEquals(4_000_000, streamer.bitRate);

        // Each second with new skipped frames cuts the rate by a quarter: 4,000,000 × 0.75 =
        // 3,000,000, then × 0.75 = 2,250,000.
        streamer.tcp.videoFramesSkipped = 5;
        seconds(1);
        assertEquals(3_000_000, streamer.bitRate);
        streamer.tcp.videoFramesSkipped = 9;
        seconds(1);
        assertEquals(2_250_000, streamer.bitRate);
        // The count stays at 9, so no new loss. Four quiet seconds keep 2,250,000, the fifth
        // raises it one step to 3,000,000, and ten more reach the 4,000,000 cap without going
        // over.
        seconds(4);
        assertEquals(2_250_000, streamer.bitRate);
        seconds(1);
        assertEquals(3_000_000, streamer.bitRate);
        seconds(10);
        assertEquals(4_000_000, streamer.bitRate);
        conditioner.stop();
        // After stop() new losses no longer change the rate.
        streamer.tcp.videoFramesSkipped = 20;
        seconds(2);
        assertEquals(4_000_000, streamer.bitRate);

        // The ladder starts at its lowest rung (a fifth) and climbs one rung per quiet spell.
        streamer = new CountingStreamer();
        StreamConditionerBase ladder = StreamConditionerBase.newConditioner(Settings.ADAPTIVE_BITRATE_LADDER_ASC, 4_000_000);
        ladder.addConnection(1);
        ladder.start(streamer);
        // 4,000,000 / 5 = 800,000. Five quiet seconds climb to 1,600,000, and one second with a
        // new loss drops back to the floor.
        assertEquals(800_000, streamer.bitRate);
        seconds(5);
        assertEquals(1_600_000, streamer.bitRate);
        streamer.tcp.videoFramesSkipped = 1;
        seconds(1);
        assertEquals(800_000, streamer.bitRate);
        ladder.stop();

        // Adaptive fps: the frame rate follows the bitrate, the slowest range at the floor.
        ladder.setFpsRanges(java.util.List.of(new Streamer.FpsRange(15, 30), new Streamer.FpsRange(30, 30),
                new Streamer.FpsRange(15, 15), new Streamer.FpsRange(10, 20)));
        // The ranges are given out of order. The full rate picks (30,30), 3,000,000 picks (10,20),
        // and the 800,000 floor picks (15,15).
        assertEquals(new Streamer.FpsRange(30, 30), ladder.fpsRangeFor(4_000_000));
        assertEquals(new Streamer.FpsRange(10, 20), ladder.fpsRangeFor(3_000_000));
        assertEquals(new Streamer.FpsRange(15, 15), ladder.fpsRangeFor(800_000));
    }
}
