/*
 * Plain settings holder for one SRT destination, handed to createConnection.
 */
package com.dorsara.libstream;

/**
 * An SRT destination.
 */
public class SrtConfig {
    public static final int CALLER = 0;
    public static final int LISTEN = 1;
    public static final int RENDEZVOUS = 2;

    /**
     * Audio and video unless changed.
     */
    public Streamer.Mode mode = Streamer.Mode.AUDIO_VIDEO;
    public String host;
    public int port;
    /** CALLER, LISTEN or RENDEZVOUS */
    public int connectMode = CALLER;
    public String passphrase;
    public int pbkeylen;
    /** milliseconds */
    public int latency;
    /** bytes per second; 0 is relative to the input rate */
    public int maxbw;
    public String streamid;
    public int retransmitalgo;
    /** milliseconds */
    public int idleTimeout;

    @Override
    public String toString() {
        // Leaves out passphrase, pbkeylen, retransmitalgo and idleTimeout.
        return "{host=" + host + ", port=" + port + ", mode=" + mode + ", connectMode=" + connectMode
                + ", latency=" + latency + ", maxbw=" + maxbw + ", streamid=" + streamid + "}";
    }
}
