/*
 * Checks a connection URL in a fixed order and reports the first problem: empty text, missing
 * scheme, scheme not allowed for broadcast or talkback, URI syntax, host and port, then the RTMP
 * user info and path, then an SRT streamid query. The static scheme tests ignore case and treat
 * null as no match, and the instance versions apply them to the parsed scheme. Every failure goes
 * through fail, so a result has either a uri with NONE or a null uri with an error.
 */
package com.dorsara.libcommon;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * A connection URL parsed and checked. On success uri holds the trimmed URL; on failure uri is
 * null and error tells what is wrong (Formatter.getMessage turns it into the text the wizard and
 * the editor show).
 */
public class UriResult {

    public enum Error {
        /**
         * NONE is the only value paired with a non-null uri.
         */
        NONE, MISSING_URI, MISSING_SCHEME, UNSUPPORTED_SCHEME, UNSUPPORTED_TALKBACK_SCHEME, INVALID_URI,
        MISSING_HOST, MISSING_PORT, MISSING_APP_STREAM, USERINFO_FOUND, STREAMID_FOUND
    }

    public String uri;
    /**
     * The lower-cased text before the first colon. It stays set when a later check fails.
     */
    public String scheme;
    /**
     * An empty string for an SRT listener with no host; null when the result failed before
     * parsing.
     */
    public String host;
    /** -1 when the URL has none */
    public int port = -1;
    public Error error = Error.NONE;

    public static boolean isRtmp(String scheme) {
        return is(scheme, "rtmp", "rtmps");
    }

    public static boolean isRtsp(String scheme) {
        return is(scheme, "rtsp", "rtsps");
    }

    public static boolean isSrt(String scheme) {
        return is(scheme, "srt");
    }

    public static boolean isRist(String scheme) {
        return is(scheme, "rist");
    }

    public static boolean isNdi(String scheme) {
        return is(scheme, "ndi");
    }

    public static boolean isSldp(String scheme) {
        return is(scheme, "sldp", "sldps");
    }

    /**
     * Schemes a broadcast connection can send to.
     */
    public static boolean isSupported(String scheme) {
        return isRtmp(scheme) || isRtsp(scheme) || isSrt(scheme) || isRist(scheme) || isNdi(scheme);
    }

    /**
     * Schemes a broadcast connection, or with talkback set a talkback player, can use.
     */
    public static boolean isSupported(String scheme, boolean talkback) {
        if (talkback) {
            // Talkback accepts only SRT, SLDP and RTMP, so RTSP, RIST and NDI are refused there.
            return isSrt(scheme) || isSldp(scheme) || isRtmp(scheme);
        }
        return isSupported(scheme);
    }

    public boolean isRtmp() {
        return isRtmp(scheme);
    }

    public boolean isRtsp() {
        return isRtsp(scheme);
    }

    public boolean isSrt() {
        return isSrt(scheme);
    }

    public boolean isRist() {
        return isRist(scheme);
    }

    public boolean isNdi() {
        return isNdi(scheme);
    }

    private static boolean is(String scheme, String... names) {
        if (scheme == null) {
            return false;
        }
        for (String name : names) {
            if (name.equalsIgnoreCase(scheme)) {
                return true;
            }
        }
        return false;
    }

    public static UriResult parseUri(String text, boolean talkback) {
        UriResult result = new UriResult();
        // Surrounding spaces are dropped, and the trimmed text is what uri keeps.
        String url = text == null ? "" : text.trim();
        if (url.isEmpty()) {
            return result.fail(Error.MISSING_URI);
        }
        int colon = url.indexOf(':');
        // A colon at index 0, or no colon at all, means there is no scheme, as in "://x" or "x".
        if (colon <= 0) {
            return result.fail(Error.MISSING_SCHEME);
        }
        // Locale.US keeps lower-casing the same whatever the device language.
        result.scheme = url.substring(0, colon).toLowerCase(Locale.US);
        if (!isSupported(result.scheme, talkback)) {
            // Talkback gets its own error so the two cases can be reported apart.
            return result.fail(talkback ? Error.UNSUPPORTED_TALKBACK_SCHEME : Error.UNSUPPORTED_SCHEME);
        }
        // An NDI source is named by the connection, not by its URL ("ndi://").
        if (result.isNdi()) {
            // NDI skips every later check, including URI syntax.
            result.uri = url;
            return result;
        }
        URI parsed;
        try {
            parsed = new URI(url);
        } catch (URISyntaxException e) {
            return result.fail(Error.INVALID_URI);
        }
        result.host = parsed.getHost();
        result.port = parsed.getPort();
        // Opaque forms or forms without an authority, such as "rtmp:x" or "rtmp:/live", fail here
        // even though they parse.
        if (parsed.getRawAuthority() == null) {
            return result.fail(Error.INVALID_URI);
        }
        if (result.host == null || result.host.isEmpty()) {
            // An SRT listener may leave the host out and bind every address: srt://:9000
            if (result.isSrt() && parsed.getRawAuthority().matches(":\\d{1,5}")) {
                result.host = "";
                result.port = Integer.parseInt(parsed.getRawAuthority().substring(1));
            } else {
                return result.fail(Error.MISSING_HOST);
            }
        }
        // SRT and RIST need an explicit port. URI reports -1 when none is given, and 0 is refused
        // too.
        if ((result.isSrt() || result.isRist()) && result.port <= 0) {
            return result.fail(Error.MISSING_PORT);
        }
        if (result.isRtmp() && !talkback) {
            // Credentials are refused only in a broadcast RTMP URL; talkback RTMP is not checked
            // for them.
            if (parsed.getRawUserInfo() != null) {
                return result.fail(Error.USERINFO_FOUND);
            }
            // rtmp://host[:port]/app/stream: the application and the stream name are both needed.
            String path = parsed.getRawPath() == null ? "" : parsed.getRawPath();
            // The next slash after the leading one splits the app from the stream. "/live/key" has
            // it at 5 and passes. "/live" (-1), "//key" (1) and "/live/" (last character) fail.
            int slash = path.indexOf('/', 1);
            if (slash < 2 || slash == path.length() - 1) {
                return result.fail(Error.MISSING_APP_STREAM);
            }
        }
        // A streamid parameter anywhere in the query fails, as in "?streamid=x" or
        // "?latency=200&streamid=x"; "?mystreamid=x" does not match.
        if (result.isSrt() && parsed.getRawQuery() != null && parsed.getRawQuery().matches("(^|.*&)streamid=.*")) {
            return result.fail(Error.STREAMID_FOUND);
        }
        result.uri = url;
        return result;
    }

    private UriResult fail(Error error) {
        // Keeps any scheme, host and port already set, and returns this so the caller can return
        // it directly.
        this.error = error;
        this.uri = null;
        return this;
    }
}
