/*
 * Turns the cumulative byte and loss counters that Streamer keeps per connection into a rate, a
 * total and a loss trend. init sets the baselines. Each update reads whichever stats object the
 * connection has, compares it with the previous reading and stores the result for the getters. All
 * state belongs to the instance, so one instance tracks one connection.
 */
package com.dorsara.libcommon;

import android.os.SystemClock;

import com.dorsara.libsrtsender.CBytePerfMon;
import com.dorsara.libsrtsender.RistStatsSenderPeer;
import com.dorsara.libstream.NdiStats;
import com.dorsara.libstream.Streamer;
import com.dorsara.libstream.TcpStats;

/**
 * Bandwidth, traffic and data loss of one connection, from the Streamer's counters for it. The
 * screens call update() about once a second; the bandwidth is the traffic since the previous
 * update over the time between the two.
 */
public class ConnectionStatistics {

    /**
     * elapsedRealtime of the previous reading; 0 means init was never called.
     */
    private long mPrevTime;
    private long mPrevBytes;
    private long mPrevLost;
    private long mBandwidth;
    private boolean mDataLossIncreasing;

    /**
     * Starts over, as when the connection comes up again.
     */
    public void init() {
        // The time baseline becomes now and the byte baseline 0, so the first update counts every
        // byte reported so far as sent in this interval.
        mPrevTime = SystemClock.elapsedRealtime();
        mPrevBytes = 0;
        mPrevLost = 0;
        mBandwidth = 0;
        mDataLossIncreasing = false;
    }

    /**
     * Reads the counters of connection id, whichever kind it is (RTMP/RTSP, SRT, RIST or NDI).
     */
    public void update(Streamer streamer, int id) {
        long bytes;
        long lost;
        TcpStats tcp = streamer.getTcpStats(id);
        CBytePerfMon srt;
        RistStatsSenderPeer rist;
        NdiStats ndi;
        if (tcp != null) {
            bytes = tcp.bytesSent;
            lost = tcp.audioFramesSkipped + tcp.videoFramesSkipped;
        } else if ((srt = streamer.getSrtStats(id)) != null) {
            // Holding the lock across both reads keeps bytes and lost from the same moment of the
            // stats.
            synchronized (srt.lock) {
                bytes = srt.byteSentTotal;
                lost = srt.pktSndDropTotal;
            }
        } else if ((rist = streamer.getRistStats(id)) != null) {
            synchronized (rist.lock) {
                bytes = rist.sentBytes;
                lost = rist.droppedPackets;
            }
        } else if ((ndi = streamer.getNdiStats(id)) != null) {
            bytes = ndi.bytesSent;
            lost = 0;
        } else {
            // With no stats of any kind for this id, all previous values are kept.
            return;
        }

        long now = SystemClock.elapsedRealtime();
        if (mPrevTime == 0) {
            // Never initialised: this reading is the reference for the next one.
            mPrevTime = now;
            mPrevBytes = bytes;
        }
        long elapsed = now - mPrevTime;
        // Two updates within the same millisecond leave the bandwidth and baselines unchanged,
        // which avoids dividing by zero.
        if (elapsed > 0) {
            // Bytes over milliseconds become bits per second: 250000 bytes in 1000 ms gives
            // 250000·8·1000/1000 = 2,000,000.
            mBandwidth = (bytes - mPrevBytes) * 8 * 1000 / elapsed;
            mPrevTime = now;
            mPrevBytes = bytes;
        }
        // True only when the loss counter grew since the last update; a counter that stays the
        // same or falls reads false.
        mDataLossIncreasing = lost > mPrevLost;
        mPrevLost = lost;
    }

    /**
     * Bits per second over the last update interval.
     */
    public long getBandwidth() {
        return mBandwidth;
    }

    /**
     * Bytes sent since the connection came up.
     */
    public long getTraffic() {
        // The byte counter as of the last update that had elapsed time, so it is the running
        // total.
        return mPrevBytes;
    }

    /**
     * Whether the last update found more lost data than the one before.
     */
    public boolean isDataLossIncreasing() {
        return mDataLossIncreasing;
    }
}
