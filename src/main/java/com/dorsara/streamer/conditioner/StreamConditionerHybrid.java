/*
 * Mixes two step rules: lower() takes the logarithmic quarter cut, while raise() and rung() come
 * from StreamConditionerLadderAscend, so recovery climbs in fixed rungs.
 */
package com.dorsara.streamer.conditioner;

/**
 * Starts at the configured bitrate, descends logarithmically while data is lost (a quarter off
 * each second) and climbs back the ladder's equal rungs, one for each quiet spell.
 */
public class StreamConditionerHybrid extends StreamConditionerLadderAscend {

    public StreamConditionerHybrid(int fullBitrate) {
        super(fullBitrate);
    }

    @Override
    protected int initialBitrate() {
        return mFullBitrate;
    }

    @Override
    protected int lower(int bitrate) {
        // Integer division drops the remainder: 1,000,001 becomes 750,000.
        return bitrate * 3 / 4;
    }
}
