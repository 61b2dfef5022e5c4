/*
 * Plays the audio of one stored incoming connection over SLDP or SRT and shows whether it is
 * online in an optional TextView. newInstance picks the first active IncomingConnection, start
 * builds the player and stream configs, and createPlayer opens a stream with them. The state
 * callbacks tear the player down on disconnect or failure and, for retryable cases, post
 * createPlayer again on the main-thread handler. mConnectionId is shared by these paths: it is -1
 * whenever no stream is open, and the callbacks ignore events while it does not match.
 */
package com.dorsara.streamer;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dorsara.libcommon.UriResult;
import com.dorsara.libsldp.PlayerConfig;
import com.dorsara.libsldp.SldpConfig;
import com.dorsara.libsldp.SldpPlayer;
import com.dorsara.libsldp.SrtConfig;

import inet.ipaddr.HostName;
import inet.ipaddr.IPAddress;

import io.objectbox.Box;
import io.objectbox.query.Query;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.json.JSONObject;

/**
 * audio only SLDP player
 */
public class AudioStreamPlayer implements SldpPlayer.PlayerListener {
    private static final String TAG = "TalkbackPlayer";
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private TextView mIndicator;
    private SldpPlayer mPlayer;
    private SldpConfig mSldpConfig;
    private PlayerConfig mPlayerConfig;
    private SrtConfig mSrtConfig;
    private String mUri;
    /**
     * Id returned by createStream for the open stream; releasePlayer resets it to -1, which makes
     * onPlaybackStateChanged ignore further events.
     */
    private int mConnectionId = -1;
    /**
     * Last status is kept even with no indicator, so an indicator attached later by setIndicator
     * shows the current state at once.
     */
    private int mStatusTextResId = R.string.talkback_offline;

    /**
     * Delay in milliseconds before createPlayer runs again after a disconnect or failure.
     */
    private final int RETRY_INTERVAL = 3000;

    /**
     * Returns null when the box is empty, when no row has active set, or when the stored URL
     * cannot be parsed (the URISyntaxException is swallowed); otherwise only the first active row
     * is used.
     */
    public static AudioStreamPlayer newInstance(View indicator) {
        try {
            Box<IncomingConnection> box = ObjectBox.get().boxFor(IncomingConnection.class);
            if (box.count() > 0) {
                Query<IncomingConnection> conQuery = box.query().equal(IncomingConnection_.active, true).build();
                List<IncomingConnection> connections = conQuery.find(0, 1);
                if (!connections.isEmpty()) {
                    AudioStreamPlayer player = new AudioStreamPlayer();
                    // The stream is started before the indicator is attached, so any status set in
                    // between is stored in mStatusTextResId and shown by setIndicator.
                    player.start(connections.get(0));
                    player.setIndicator(indicator);
                    return player;
                }
            }
        } catch (URISyntaxException ignored) {
        }
        return null;
    }

    private void setStatusText(int resId) {
        mStatusTextResId = resId;
        if (mIndicator != null) {
            mIndicator.setText(mStatusTextResId);
        }
    }

    /**
     * Any non-TextView argument, including null, hides the previous indicator and detaches it, so
     * later status changes update nothing on screen.
     */
    public void setIndicator(View indicator) {
        if (indicator instanceof TextView) {
            mIndicator = (TextView) indicator;
            mIndicator.setText(mStatusTextResId);
            mIndicator.setVisibility(View.VISIBLE);
        } else {
            if (mIndicator != null) {
                mIndicator.setVisibility(View.INVISIBLE);
            }
            mIndicator = null;
        }
    }

    /**
     * release player and removes indicator
     */
    public void release() {
        setIndicator(null);
        // Pending retries are removed before the player is released, so a posted createPlayer
        // cannot open a new stream after release.
        mHandler.removeCallbacksAndMessages(null);
        releasePlayer();
    }

    private void releasePlayer() {
        if (mPlayer != null) {
            // The stream is released before the player itself; after this the -1 id and null
            // player make a second call a no-op.
            if (mConnectionId != -1) {
                mPlayer.releaseConnection(mConnectionId);
                mConnectionId = -1;
            }
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * Throws URISyntaxException if the stored URL is not a valid URI, before any player is
     * created.
     */
    private void start(IncomingConnection connection) throws URISyntaxException {
        mPlayerConfig = new PlayerConfig();
        mPlayerConfig.bufferingMs = connection.buffering;
        mPlayerConfig.mode = SldpPlayer.Mode.AUDIO_ONLY;
        mPlayerConfig.disableMediaSyncApi = true;
        // A fixed 30000 ms threshold applies to every connection, while buffering comes from the
        // stored row.
        mPlayerConfig.thresholdMs = 30000;
        mUri = connection.url;
        URI uri = new URI(mUri);
        if (UriResult.isSrt(uri.getScheme())) {
            mSrtConfig = new SrtConfig();
            IPAddress ipAddress = new HostName(uri.getHost()).asAddress();
            // An IPv6 literal is passed in its full expanded form; host names and IPv4 addresses
            // are passed as written in the URI.
            mSrtConfig.host = (ipAddress != null && ipAddress.isIPv6()) ? ipAddress.toFullString() : uri.getHost();
            // getPort returns -1 when the URL has no explicit port.
            mSrtConfig.port = uri.getPort();

            mSrtConfig.connectMode = connection.srtMode;
            mSrtConfig.latency = connection.latency;
            mSrtConfig.pbkeylen = connection.pbkeylen;
            mSrtConfig.passphrase = connection.passphrase;
            mSrtConfig.maxbw = connection.maxbw;
            mSrtConfig.streamid = connection.streamid;
        } else if (UriResult.isSldp(uri.getScheme())) {
            mSldpConfig = new SldpConfig();
            mSldpConfig.uri = mUri;
        }

        // If the scheme is neither SRT nor SLDP, both configs stay null and createPlayer falls
        // back to the raw URL string.
        createPlayer();
    }

    /**
     * Builds a fresh SldpPlayer on every call, reusing the configs kept in fields so retries
     * connect with the same settings; SRT takes precedence over SLDP, then the plain URL.
     */
    private void createPlayer() {
        mPlayer = new SldpPlayer();
        mPlayer.setListener(this);
        if (mSrtConfig != null) {
            mConnectionId = mPlayer.createStream(mPlayerConfig, mSrtConfig);
        } else if (mSldpConfig != null) {
            mConnectionId = mPlayer.createStream(mPlayerConfig, mSldpConfig);
        } else {
            mConnectionId = mPlayer.createStream(mPlayerConfig, mUri);
        }
    }

    @Override
    public Handler getHandler() {
        // Main-looper handler, also used to schedule retries, so createPlayer always runs on the
        // main thread.
        return mHandler;
    }

    @Override
    public void onRtmpMeta(int connectionId, JSONObject jsonMeta) {

    }

    @Override
    public void onIcyMeta(int connectionId, byte[] metadata) {

    }

    @Override
    public void onConnectionStateChanged(int connectionId, SldpPlayer.ConnectionState state, SldpPlayer.Status status, JSONObject jsonMeta) {
        // Events for other or stale connection ids are ignored; only a disconnect of the current
        // stream triggers teardown.
        if ((mConnectionId == connectionId) && (state == SldpPlayer.ConnectionState.DISCONNECTED)) {
            setStatusText(R.string.talkback_offline);
            releasePlayer();
            // Authentication and handshake failures stop retrying; any other disconnect status
            // reconnects after RETRY_INTERVAL.
            if ((status != SldpPlayer.Status.AUTH_FAIL) && (status != SldpPlayer.Status.HANDSHAKE_FAIL)) {
                mHandler.postDelayed(this::createPlayer, RETRY_INTERVAL);
            }
        }
    }

    @Override
    public void onPlaybackStateChanged(SldpPlayer.PlaybackState state, SldpPlayer.Status status, String text) {
        // No stream is open after releasePlayer, so late playback events are dropped.
        if (mConnectionId == -1) {
            return;
        }
        if (state == SldpPlayer.PlaybackState.FAILED) {
            setStatusText(R.string.talkback_offline);
            releasePlayer();
            // Only a NO_DATA failure schedules a reconnect; other failures leave the player
            // released and the status offline.
            if (status == SldpPlayer.Status.NO_DATA) {
                mHandler.postDelayed(this::createPlayer, RETRY_INTERVAL);
            }
        } else if (state == SldpPlayer.PlaybackState.PLAYING) {
            setStatusText(R.string.talkback_online);
        }
    }

}
