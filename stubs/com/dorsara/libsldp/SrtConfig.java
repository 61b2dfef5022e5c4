/*
 * Stand-in for the stream-player library's SRT stream settings (com.dorsara.libsldp, a native
 * library that can't be had here); the player's own class, not com.dorsara.libstream.SrtConfig.
 */
package com.dorsara.libsldp;

public class SrtConfig {
    public String host;
    public int port;
    /**
     * As the connection settings store it: 0 caller, 1 listener, 2 rendezvous.
     */
    public int connectMode;
    public int latency;
    public int pbkeylen;
    public String passphrase;
    public int maxbw;
    public String streamid;
}
