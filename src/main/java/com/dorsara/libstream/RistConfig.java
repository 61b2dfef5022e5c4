/*
 * Holds the Uri, media mode and profile of one RIST destination; the defaults are audio with video
 * and the MAIN profile.
 */
package com.dorsara.libstream;

/**
 * A RIST destination, e.g. rist://host:port.
 */
public class RistConfig {
    /** The ordinal is the sender's profile number and is stored with each connection row. */
    public enum RistProfile {
        SIMPLE, MAIN, ADVANCED
    }

    public Streamer.Mode mode = Streamer.Mode.AUDIO_VIDEO;
    public String uri;
    public RistProfile profile = RistProfile.MAIN;

    @Override
    public String toString() {
        return "{uri=" + uri + ", mode=" + mode + ", profile=" + profile + "}";
    }
}
