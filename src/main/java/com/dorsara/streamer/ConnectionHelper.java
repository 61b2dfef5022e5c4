/*
 * Builds new connection rows with fixed defaults and turns a stored row into the config object of
 * its protocol: RTMP/RTSP, SRT, RIST or NDI. Enum fields are stored as ordinals; each conversion
 * checks the ordinal's range and falls back to a default, so a stale number never throws. The
 * URL-based conversions parse the URL first. They throw URISyntaxException when it is malformed
 * or, for SRT and RIST, lacks a host or a port.
 */
package com.dorsara.streamer;

import android.content.Context;
import android.text.TextUtils;

import com.dorsara.libcommon.PlatformUtils;
import com.dorsara.libstream.ConnectionConfig;
import com.dorsara.libstream.NdiConfig;
import com.dorsara.libstream.RistConfig;
import com.dorsara.libstream.SrtConfig;
import com.dorsara.libstream.Streamer;
import com.dorsara.streamer.settingsutils.ConnectivitySettings;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * New connection rows, and a row turned into the config of its protocol.
 */
public final class ConnectionHelper {

    /** SRT receive latency of a new row, in ms */
    static final int DEFAULT_LATENCY = 2000;
    /** SRT encryption key length of a new row, in bytes */
    static final int DEFAULT_PBKEYLEN = 16;
    /**
     * An SRT maxbw (bytes per second) below this, 1 Mbit/s, can't carry a video stream; a value
     * in kbit/s typed by mistake ends up here.
     */
    static final int MIN_MAXBW = 125000;

    private ConnectionHelper() {
    }

    public static Connection newConnection(String name, String url) {
        return init(new Connection(), name, url);
    }

    public static IncomingConnection newIncomingConnection(String name, String url) {
        IncomingConnection connection = init(new IncomingConnection(), name, url);
        // Incoming (talkback) rows also get a buffering of 500, which DeepLink's buffer field may
        // replace.
        connection.buffering = 500;
        return connection;
    }

    private static <T extends Connection> T init(T connection, String name, String url) {
        connection.name = name;
        connection.url = url;
        // Enums are stored as ordinals; mode(), toConnectionConfig and toRistConfig read them back
        // with a range check.
        connection.mode = Streamer.Mode.AUDIO_VIDEO.ordinal();
        connection.auth = Streamer.Auth.DEFAULT.ordinal();
        connection.latency = DEFAULT_LATENCY;
        connection.pbkeylen = DEFAULT_PBKEYLEN;
        connection.srtMode = SrtConfig.CALLER;
        connection.ristProfile = RistConfig.RistProfile.MAIN.ordinal();
        // The wizard tests json.isEmpty() when a discovery server is given, so it starts empty,
        // not null.
        connection.json = "";
        return connection;
    }

    private static Streamer.Mode mode(Connection connection) {
        Streamer.Mode[] modes = Streamer.Mode.values();
        // Example: a stored mode of 7 or -1 gives AUDIO_VIDEO instead of an
        // ArrayIndexOutOfBoundsException.
        return connection.mode >= 0 && connection.mode < modes.length ? modes[connection.mode] : Streamer.Mode.AUDIO_VIDEO;
    }

    /**
     * An RTMP or RTSP connection.
     */
    public static ConnectionConfig toConnectionConfig(Connection connection, Context context) throws URISyntaxException {
        // Parsed only to refuse a malformed URL here rather than in the engine.
        new URI(connection.url);
        ConnectionConfig config = new ConnectionConfig();
        config.uri = connection.url;
        config.mode = mode(connection);
        Streamer.Auth[] auths = Streamer.Auth.values();
        // The same range check as for mode, falling back to DEFAULT.
        config.auth = connection.auth >= 0 && connection.auth < auths.length ? auths[connection.auth] : Streamer.Auth.DEFAULT;
        config.username = connection.username;
        config.password = connection.password;
        // The idle timeout comes from the connectivity settings, not from the row.
        config.idleTimeout = ConnectivitySettings.idleTimeoutMs(context);
        return config;
    }

    public static SrtConfig toSrtConfig(Connection connection, Context context) throws URISyntaxException {
        URI uri = new URI(connection.url);
        String host = uri.getHost();
        int port = uri.getPort();
        if (host == null && uri.getRawAuthority() != null && uri.getRawAuthority().matches(":\\d{1,5}")) {
            // srt://:port, a listener on every address
            host = "";
            port = Integer.parseInt(uri.getRawAuthority().substring(1));
        }
        // A URL without a port, or with a host that URI can't parse, ends here.
        if (host == null || port <= 0) {
            throw new URISyntaxException(connection.url, "SRT needs a host and a port");
        }
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        SrtConfig config = new SrtConfig();
        config.host = host;
        config.port = port;
        config.mode = mode(connection);
        config.connectMode = connection.srtMode;
        config.latency = connection.latency;
        config.maxbw = connection.maxbw;
        // With an empty passphrase, neither the passphrase nor the key length is set on the
        // config.
        if (!TextUtils.isEmpty(connection.passphrase)) {
            config.passphrase = connection.passphrase;
            config.pbkeylen = connection.pbkeylen;
        }
        // An empty streamid becomes null, so an empty string is never passed on as a stream id.
        config.streamid = TextUtils.isEmpty(connection.streamid) ? null : connection.streamid;
        config.retransmitalgo = connection.retransmitalgo;
        config.idleTimeout = ConnectivitySettings.idleTimeoutMs(context);
        return config;
    }

    /**
     * Whether an SRT maxbw is set (above 0) but too low to carry the stream.
     */
    public static boolean isMaxbwLow(SrtConfig config) {
        // Example: 1000 (typed as kbit/s) is low, 0 means unset and answers false, and 250000
        // passes.
        return config.maxbw > 0 && config.maxbw < MIN_MAXBW;
    }

    public static RistConfig toRistConfig(Connection connection) throws URISyntaxException {
        URI uri = new URI(connection.url);
        if (uri.getHost() == null || uri.getPort() <= 0) {
            throw new URISyntaxException(connection.url, "RIST needs a host and a port");
        }
        RistConfig config = new RistConfig();
        // Unlike SRT, the whole URL is passed on; parsing here only checks for a host and a port.
        config.uri = connection.url;
        config.mode = mode(connection);
        RistConfig.RistProfile[] profiles = RistConfig.RistProfile.values();
        config.profile = connection.ristProfile >= 0 && connection.ristProfile < profiles.length
                ? profiles[connection.ristProfile] : RistConfig.RistProfile.MAIN;
        return config;
    }

    /**
     * An NDI source is named by the connection, or by the device when the name is empty.
     */
    public static NdiConfig toNdiConfig(Connection connection, Context context) {
        NdiConfig config = new NdiConfig();
        config.name = TextUtils.isEmpty(connection.name) ? PlatformUtils.getDeviceName(context) : connection.name;
        // Empty json and metadata become null, so the config never carries an empty string for
        // them.
        config.json = TextUtils.isEmpty(connection.json) ? null : connection.json;
        config.metadata = TextUtils.isEmpty(connection.metadata) ? null : connection.metadata;
        config.mode = mode(connection);
        return config;
    }
}
