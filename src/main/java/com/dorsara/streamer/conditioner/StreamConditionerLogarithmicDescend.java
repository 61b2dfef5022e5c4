/*
 * Scales the bitrate by constant factors, so each step is in proportion to the current value.
 */
package com.dorsara.streamer.conditioner;

/**
 * Starts at the configured bitrate; each second of loss takes a quarter off (equal steps on a
 * logarithmic scale, large at first, smaller near the floor), and each quiet spell gives a third
 * back.
 */
public class StreamConditionerLogarithmicDescend extends StreamConditionerBase {

    public StreamConditionerLogarithmicDescend(int fullBitrate) {
        super(fullBitrate);
    }

    @Override
    protected int initialBitrate() {
        return mFullBitrate;
    }

    @Override
    protected int lower(int bitrate) {
        return bitrate * 3 / 4;
    }

    @Override
    protected int raise(int bitrate) {
        // The inverse of lower() up to rounding: 1000 goes to 750 and back to 1000, but 1001 also
        // comes back as only 1000.
        return bitrate * 4 / 3;
    }
}
