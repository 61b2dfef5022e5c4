/*
 * Reads the connection settings from three places: limits and timeouts from the default shared
 * preferences, where seek bars store ints, the active connections from the ObjectBox store, and
 * network state from the ConnectivityManager. retryTimeoutMs calls isConnected, so the delay it
 * picks reflects the network at the moment it is asked.
 */
package com.dorsara.streamer.settingsutils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.preference.PreferenceManager;

import com.dorsara.streamer.Connection;
import com.dorsara.streamer.Connection_;
import com.dorsara.streamer.ObjectBox;
import com.dorsara.streamer.R;

import java.util.List;

/**
 * Readers of the connectivity screen (whose seek bars store ints) and the active connections.
 */
public final class ConnectivitySettings {

    private ConnectivitySettings() {
    }

    /**
     * The active outgoing connections by name, at most connMax of them, as the connection screen
     * keeps them. Never null.
     */
    public static List<Connection> connections(Context context) {
        List<Connection> connections = ObjectBox.get().boxFor(Connection.class).query()
                .equal(Connection_.active, true)
                .order(Connection_.name)
                .build()
                .find();
        // The limit is applied after sorting by name, so the connections past connMax in name
        // order are left out; subList returns a view over the query result.
        int max = connMax(context);
        return connections.size() > max ? connections.subList(0, max) : connections;
    }

    /**
     * How many connections may be active at once, within conn_max_limit.
     */
    public static int connMax(Context context) {
        int max = getInt(context, R.string.conn_max_key, R.string.conn_max_default);
        // The value is clamped to between 1 and conn_max_limit: a stored 10 with a limit of 3
        // gives 3, and a stored 0 gives 1.
        return Math.max(1, Math.min(max, context.getResources().getInteger(R.integer.conn_max_limit)));
    }

    /**
     * True with the connectivity-manager bypass on, else when the system reports a network that
     * reaches the internet.
     */
    public static boolean isConnected(Context context) {
        // With the bypass on, the system is never queried.
        if (AudioSettings.getBoolean(context, R.string.bypass_connectivity_manager_key, R.string.bypass_connectivity_manager_default)) {
            return true;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * Milliseconds before a dropped connection is tried again (the no-network timeout while
     * there is no network); 0 or less means no retry.
     */
    public static int retryTimeoutMs(Context context) {
        int seconds = isConnected(context)
                ? getInt(context, R.string.reconnect_timeout_key, R.string.reconnect_timeout_default)
                : getInt(context, R.string.reconnect_timeout_no_nw_key, R.string.reconnect_timeout_no_nw_default);
        // Seek-bar seconds become milliseconds, e.g. 5 → 5000; a negative stored value stays
        // negative and so also means no retry.
        return seconds * 1000;
    }

    /**
     * Milliseconds without traffic before a connection is closed; 0 is off.
     */
    public static int idleTimeoutMs(Context context) {
        // Negative values are clamped to 0 before scaling, so 30 gives 30000 and -5 gives 0.
        return Math.max(0, getInt(context, R.string.conn_timeout_idle_key, R.string.conn_timeout_idle_default)) * 1000;
    }

    /**
     * A seek bar's int, or the string default parsed when none is stored.
     */
    private static int getInt(Context context, int keyResId, int defaultResId) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The default resource must parse as an int, because it is parsed on every call, even when
        // a value is stored.
        return preferences.getInt(context.getString(keyResId), Integer.parseInt(context.getString(defaultResId)));
    }
}
