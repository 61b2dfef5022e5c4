package com.dorsara.libstream;

/**
 * An RTMP or RTSP destination. The uri scheme picks the protocol: rtmp, rtmps, rtsp or rtsps.
 * Credentials may also come in the uri's user info.
 */
public class ConnectionConfig {
    public String uri;
    public Streamer.Mode mode = Streamer.Mode.AUDIO_VIDEO;
    public Streamer.Auth auth = Streamer.Auth.DEFAULT;
    public String username;
    public String password;
    /** milliseconds without traffic before the connection is closed; 0 is off */
    public int idleTimeout;

    @Override
    public String toString() {
        return "{uri=" + uri + ", mode=" + mode + ", auth=" + auth + ", idleTimeout=" + idleTimeout + "}";
    }
}
