/*
 * Steps the bitrate by one fixed amount in both directions: a quarter of the span between the base
 * class's mMinBitrate and mFullBitrate.
 */
package com.dorsara.streamer.conditioner;

/**
 * Starts at the lowest rung and climbs a ladder of five equal rungs up to the configured
 * bitrate, one rung for each quiet spell; loss takes it one rung down.
 */
public class StreamConditionerLadderAscend extends StreamConditionerBase {

    static final int RUNGS = 4;

    public StreamConditionerLadderAscend(int fullBitrate) {
        super(fullBitrate);
    }

    protected int rung() {
        // Example: full 2,000,000 and minimum 400,000 give rungs of 400,000. A span under 4 still
        // gives a rung of 1, so a step never shrinks to nothing.
        return Math.max(1, (mFullBitrate - mMinBitrate) / RUNGS);
    }

    @Override
    protected int initialBitrate() {
        return mMinBitrate;
    }

    @Override
    protected int lower(int bitrate) {
        return bitrate - rung();
    }

    @Override
    protected int raise(int bitrate) {
        return bitrate + rung();
    }
}
