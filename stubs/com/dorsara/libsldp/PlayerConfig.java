/*
 * Stand-in for the stream-player library's player settings (com.dorsara.libsldp, a native
 * library that can't be had here). Only the fields the talkback player sets.
 */
package com.dorsara.libsldp;

public class PlayerConfig {
    public int bufferingMs;
    public SldpPlayer.Mode mode;
    public boolean disableMediaSyncApi;
    /**
     * A stream that delivers nothing for this long fails with NO_DATA.
     */
    public int thresholdMs;
}
