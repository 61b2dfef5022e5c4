/*
 * Runs a periodic check on the main looper that adjusts the stream's video bitrate. newConditioner
 * picks the subclass, which decides the size of each step; the connection statistics decide when
 * to step. start() fixes the streamer, resets the clock and statistics, applies the initial
 * bitrate and schedules mCheck, which re-posts itself every second until stop() removes it. Every
 * bitrate passes through setBitrate, which clamps it, sends it to the streamer and, with adaptive
 * fps on, swaps the camera frame-rate range to match. All of this shares state with the handler's
 * thread, so calls are expected on the main thread.
 */
package com.dorsara.streamer.conditioner;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.dorsara.libcommon.ConnectionStatistics;
import com.dorsara.libstream.Streamer;
import com.dorsara.libstream.StreamerGL;
import com.dorsara.streamer.settingsutils.Settings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adaptive bitrate: once a second it reads the statistics of every added connection. When one of
 * them is losing data the video bitrate goes down (Streamer.changeBitRate); after a quiet spell it
 * goes up again, never past the configured bitrate nor below a fifth of it. How far each step
 * goes is the subclass's rule. With adaptive fps (setFpsRanges) the camera's frame rate follows
 * the bitrate down and up as well.
 */
public abstract class StreamConditionerBase {

    static final long CHECK_INTERVAL_MS = 1000;
    /** time without loss, since the last loss or change, before the bitrate is raised */
    static final long STABLE_MS = 5000;
    /**
     * A floor for mMinBitrate, in bits per second.
     */
    static final int MIN_BITRATE = 100000;

    protected final int mFullBitrate;
    protected final int mMinBitrate;
    /**
     * The last bitrate applied, always between mMinBitrate and mFullBitrate once start() has run.
     */
    protected int mBitrate;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<Integer, ConnectionStatistics> mConnections = new HashMap<>();
    private Streamer mStreamer;
    /**
     * The time of the last start, lowering or raising; raise() waits STABLE_MS after it.
     */
    private long mLastEvent;
    private List<Streamer.FpsRange> mFpsRanges;
    /**
     * The last range sent to the camera; a repeated range is not sent again.
     */
    private Streamer.FpsRange mFpsRange;

    /**
     * The conditioner for an adaptive-bitrate mode of Settings, or null for
     * ADAPTIVE_BITRATE_OFF and unknown values.
     *
     * @param fullBitrate the configured video bitrate, bits per second
     */
    public static StreamConditionerBase newConditioner(int mode, int fullBitrate) {
        switch (mode) {
            case Settings.ADAPTIVE_BITRATE_LOG_DESC:
                return new StreamConditionerLogarithmicDescend(fullBitrate);
            case Settings.ADAPTIVE_BITRATE_LADDER_ASC:
                return new StreamConditionerLadderAscend(fullBitrate);
            case Settings.ADAPTIVE_BITRATE_HYBRID:
                return new StreamConditionerHybrid(fullBitrate);
            default:
                return null;
        }
    }

    protected StreamConditionerBase(int fullBitrate) {
        mFullBitrate = fullBitrate;
        // The floor is a fifth of the full rate but at least MIN_BITRATE, and never above the full
        // rate. So 2,000,000 gives 400,000, 300,000 gives 100,000, and 50,000 gives 50,000, which
        // leaves nothing to adapt.
        mMinBitrate = Math.min(fullBitrate, Math.max(fullBitrate / 5, MIN_BITRATE));
    }

    /** The bitrate to begin with. */
    protected abstract int initialBitrate();

    /** The next bitrate while data is being lost. */
    protected abstract int lower(int bitrate);

    /** The next bitrate after a quiet spell. */
    protected abstract int raise(int bitrate);

    /**
     * Turns adaptive fps on: the camera's frame-rate ranges to pick from, or null to leave the
     * frame rate alone.
     */
    public void setFpsRanges(List<Streamer.FpsRange> fpsRanges) {
        mFpsRanges = fpsRanges == null || fpsRanges.isEmpty() ? null : fpsRanges;
    }

    public void start(Streamer streamer) {
        // Removing the check first keeps a second start() from running two check chains at once.
        mHandler.removeCallbacks(mCheck);
        mStreamer = streamer;
        mLastEvent = SystemClock.elapsedRealtime();
        for (ConnectionStatistics statistics : mConnections.values()) {
            // Re-initialising the statistics makes loss counting start afresh from this start.
            statistics.init();
        }
        setBitrate(initialBitrate());
        mHandler.postDelayed(mCheck, CHECK_INTERVAL_MS);
    }

    public void stop() {
        mHandler.removeCallbacks(mCheck);
        mStreamer = null;
        // Connections have to be added again after stop(), since start() only re-initialises the
        // ones still present.
        mConnections.clear();
    }

    public void addConnection(int id) {
        ConnectionStatistics statistics = new ConnectionStatistics();
        statistics.init();
        mConnections.put(id, statistics);
    }

    public void removeConnection(int id) {
        mConnections.remove(id);
    }

    private void setBitrate(int bitrate) {
        // Subclass results are clamped here, so lower() and raise() may overshoot without harm.
        bitrate = Math.max(mMinBitrate, Math.min(mFullBitrate, bitrate));
        // Before start() there is no streamer, so only mBitrate is recorded.
        if (bitrate != mBitrate && mStreamer != null) {
            mStreamer.changeBitRate(bitrate);
        }
        mBitrate = bitrate;
        // Frame-rate changes need a StreamerGL and a non-empty range list; otherwise only the
        // bitrate changes.
        if (mFpsRanges != null && mStreamer instanceof StreamerGL) {
            Streamer.FpsRange range = fpsRangeFor(bitrate);
            if (!range.equals(mFpsRange)) {
                mFpsRange = range;
                ((StreamerGL) mStreamer).changeFpsRange(range);
            }
        }
    }

    /**
     * The range whose top rate is the highest not above the camera's top rate scaled by
     * bitrate / full bitrate, or the slowest range when none is that low.
     */
    Streamer.FpsRange fpsRangeFor(int bitrate) {
        int top = 0;
        for (Streamer.FpsRange range : mFpsRanges) {
            top = Math.max(top, range.fpsMax);
        }
        // For example, with ranges [15,15], [15,30] and [30,30] and half the full bitrate, the
        // target is 30 * 0.5 = 15, which picks [15,15].
        double target = (double) top * bitrate / mFullBitrate;
        Streamer.FpsRange best = null;
        Streamer.FpsRange slowest = null;
        for (Streamer.FpsRange range : mFpsRanges) {
            if (slowest == null || range.fpsMax < slowest.fpsMax) {
                slowest = range;
            }
            if (range.fpsMax <= target && (best == null || range.fpsMax > best.fpsMax
                    || (range.fpsMax == best.fpsMax && range.fpsMin > best.fpsMin))) {
                best = range;
            }
        }
        // When every range tops out above the target, for instance a target of 3 fps, the range
        // with the lowest top rate is used; on a tie, the first one found.
        return best != null ? best : slowest;
    }

    private final Runnable mCheck = new Runnable() {
        @Override
        public void run() {
            Streamer streamer = mStreamer;
            if (streamer == null) {
                return;
            }
            boolean losing = false;
            for (Map.Entry<Integer, ConnectionStatistics> entry : mConnections.entrySet()) {
                entry.getValue().update(streamer, entry.getKey());
                // A single connection with growing data loss is enough to lower the bitrate for
                // all of them.
                losing |= entry.getValue().isDataLossIncreasing();
            }
            long now = SystemClock.elapsedRealtime();
            if (losing) {
                setBitrate(lower(mBitrate));
                // Every lowering restarts the quiet spell, so a raise needs STABLE_MS without any
                // loss.
                mLastEvent = now;
            } else if (now - mLastEvent >= STABLE_MS && mBitrate < mFullBitrate) {
                setBitrate(raise(mBitrate));
                mLastEvent = now;
            }
            // The runnable re-posts itself; only stop() or another start() removes it.
            mHandler.postDelayed(this, CHECK_INTERVAL_MS);
        }
    };
}
