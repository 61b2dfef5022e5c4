/*
 * Turns stream figures and failures into the strings the screens show, using string resources from
 * a Context. The instance methods format frame rate, elapsed time, bitrate and traffic through the
 * Context given to the constructor. The two static getMessage overloads take a Context on each
 * call and build a connection status line or a URL error message. All size and rate units step by
 * 1000, not 1024.
 */
package com.dorsara.streamer;

import android.content.Context;

import com.dorsara.libcommon.UriResult;
import com.dorsara.libstream.Streamer;

import org.json.JSONObject;

import java.util.Locale;

/**
 * The figures and messages the screens show.
 */
public class Formatter {

    /**
     * Used only by fpsToString to look up the stats_fps resource; the other instance methods need
     * no resources.
     */
    private final Context mContext;

    public Formatter(Context context) {
        mContext = context;
    }

    public String fpsToString(double fps) {
        // The number is rounded to one decimal in the device locale before it goes into the
        // resource, so 29.97 becomes "30.0", or "30,0" where the locale uses a decimal comma.
        return mContext.getString(R.string.stats_fps, String.format(Locale.getDefault(), "%.1f", fps));
    }

    /**
     * Seconds as hours, minutes and seconds: 3725 gives "01:02:05".
     */
    public String timeToString(long seconds) {
        // Locale.US keeps the digits ASCII on every device. Hours are not wrapped at 24 and widen
        // past two digits, so 360000 seconds gives "100:00:00".
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /**
     * Bits per second: "850 Kbps", "2.5 Mbps".
     */
    public String bandwidthToString(long bps) {
        // Below one million the kilobits come from integer division and are truncated: 999999
        // gives "999 Kbps" and anything under 1000 gives "0 Kbps".
        if (bps < 1000000) {
            return String.format(Locale.getDefault(), "%d Kbps", bps / 1000);
        }
        // Values from one million up show one decimal: 2500000 gives 2500000 / 1000000.0 = 2.5,
        // shown as "2.5 Mbps".
        return String.format(Locale.getDefault(), "%.1f Mbps", bps / 1000000.0);
    }

    /**
     * Bytes: "512 KB", "12.3 MB", "1.20 GB".
     */
    public String trafficToString(long bytes) {
        // Kilobytes are truncated the same way as bandwidth, so 1999 bytes gives "1 KB".
        if (bytes < 1000000) {
            return String.format(Locale.getDefault(), "%d KB", bytes / 1000);
        } else if (bytes < 1000000000) {
            // For example, 12345678 bytes gives 12.345678, shown as "12.3 MB".
            return String.format(Locale.getDefault(), "%.1f MB", bytes / 1000000.0);
        }
        return String.format(Locale.getDefault(), "%.2f GB", bytes / 1000000000.0);
    }

    /**
     * "name: what happened", with the retry delay when one is scheduled. The quick settings split
     * it at its one colon, so the parts hold none.
     */
    public static String getMessage(Context context, Connection connection, Streamer.Status status,
                                    JSONObject info, int retryTimeoutMs) {
        String message;
        // The detail text prefers the "description" field, falls back to "code", and is empty when
        // info is null or has neither field.
        String detail = info != null ? info.optString("description", info.optString("code", "")) : "";
        switch (status) {
            case AUTH_FAIL:
                message = context.getString(R.string.connection_status_auth_fail);
                break;
            case CONN_FAIL:
                // Only a connection failure carries the detail. A colon in it becomes a space, so
                // "timeout: 5s" turns into "timeout  5s".
                message = detail.isEmpty() ? context.getString(R.string.connection_status_fail)
                        : context.getString(R.string.connection_status_fail_with_info, detail.replace(':', ' '));
                break;
            // Any other status, including ones this switch does not name, gets the generic failure
            // text.
            default:
                message = context.getString(R.string.connection_status_unknown_fail);
                break;
        }
        // Authentication failures never show the retry wrapper. The delay is shown in whole
        // seconds by integer division, so 2500 ms shows 2, and any positive delay under 1000 ms
        // shows 0.
        if (status != Streamer.Status.AUTH_FAIL && retryTimeoutMs > 0) {
            message = context.getString(R.string.connection_status_retrying, message, retryTimeoutMs / 1000);
        }
        return context.getString(R.string.connection_status, connection.name, message);
    }

    /**
     * What is wrong with a URL that UriResult refused; empty for a good one.
     */
    public static String getMessage(Context context, UriResult uriResult) {
        // Each refused case maps to its own resource. The default branch returns the empty string
        // for a good URL and for any error value not listed here.
        switch (uriResult.error) {
            case MISSING_URI:
                return context.getString(R.string.missing_uri);
            case MISSING_SCHEME:
                return context.getString(R.string.missing_scheme);
            case UNSUPPORTED_SCHEME:
                return context.getString(R.string.unsupported_scheme);
            case UNSUPPORTED_TALKBACK_SCHEME:
                return context.getString(R.string.unsupported_talkback_scheme);
            case INVALID_URI:
                return context.getString(R.string.invalid_uri);
            case MISSING_HOST:
                return context.getString(R.string.missing_host);
            case MISSING_PORT:
                return context.getString(R.string.missing_port);
            case MISSING_APP_STREAM:
                return context.getString(R.string.missing_app_stream);
            case USERINFO_FOUND:
                return context.getString(R.string.userinfo_found);
            case STREAMID_FOUND:
                return context.getString(R.string.streamid_found);
            default:
                return "";
        }
    }
}
