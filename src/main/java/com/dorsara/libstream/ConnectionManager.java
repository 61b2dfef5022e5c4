package com.dorsara.libstream;

import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import com.dorsara.libndisender.NdiSender;
import com.dorsara.libsrtsender.CBytePerfMon;
import com.dorsara.libsrtsender.RistStatsSenderPeer;
import com.dorsara.libsrtsender.SrtSender;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Builds and runs the connections of one Streamer. All TcpConnections share one selector thread:
 * connect, I/O events, feeding of new frames, the inactivity check every 2 s and release all run
 * there. SRT, RIST and NDI connections run on threads of their own, with one sender of each kind
 * shared by id.
 */
class ConnectionManager {
    private static final String TAG = "ConnectionManager";
    // 0 keeps the system's default socket send buffer.
    private static final int SEND_BUFFER_SIZE = 0;
    // Upper bound of a select; new frames in the buffer are picked up at least this often.
    private static final long POLL_MS = 10;

    private final Streamer mStreamer;
    private final Map<Integer, Connection> mConnections = new ConcurrentHashMap<>();
    private final ConcurrentLinkedQueue<Runnable> mTasks = new ConcurrentLinkedQueue<>();
    private int mNextId = 1;
    private Selector mSelector;
    private Thread mSelectorThread;
    private SrtSender mSrtSender;
    private NdiSender mNdiSender;

    ConnectionManager(Streamer streamer) {
        mStreamer = streamer;
    }

    private synchronized int nextId() {
        return mNextId++;
    }

    int createConnection(ConnectionConfig config) {
        BaseConnectionInfo info = config != null ? toConnectionInfo(config) : null;
        if (info == null) {
            Log.e(TAG, "unsupported uri " + (config != null ? config.uri : null));
            return -1;
        }
        int id = nextId();
        return startTcpConnection(id, info, null) ? id : -1;
    }

    /**
     * rtmp://host[:port]/app[/more]/stream[?query] (the last segment and the query are the
     * stream) or rtsp://host[:port]/path, each with an s for TLS; credentials from the config or
     * else the uri's user info.
     */
    static BaseConnectionInfo toConnectionInfo(ConnectionConfig config) {
        if (config.uri == null) {
            return null;
        }
        Uri uri = Uri.parse(config.uri.trim());
        String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase() : "";
        if (!scheme.matches("rtmps?|rtsps?") || uri.getHost() == null) {
            return null;
        }
        BaseConnectionInfo info = new BaseConnectionInfo();
        info.ssl = scheme.endsWith("s");
        info.host = uri.getHost();
        info.port = uri.getPort() > 0 ? uri.getPort()
                : scheme.startsWith("rtmp") ? (info.ssl ? 443 : 1935) : (info.ssl ? 322 : 554);
        String path = uri.getEncodedPath() != null ? uri.getEncodedPath() : "";
        String query = uri.getEncodedQuery();
        info.uri = scheme + "://" + info.host + ":" + info.port + path + (query != null ? "?" + query : "");
        if (scheme.startsWith("rtmp")) {
            path = path.startsWith("/") ? path.substring(1) : path;
            int slash = path.lastIndexOf('/');
            info.app = slash > 0 ? path.substring(0, slash) : path;
            info.stream = (slash > 0 ? path.substring(slash + 1) : "") + (query != null ? "?" + query : "");
        }
        info.username = config.username;
        info.password = config.password;
        String userInfo = uri.getUserInfo();
        if ((info.username == null || info.username.isEmpty()) && userInfo != null) {
            int colon = userInfo.indexOf(':');
            info.username = colon >= 0 ? userInfo.substring(0, colon) : userInfo;
            info.password = colon >= 0 ? userInfo.substring(colon + 1) : "";
        }
        info.auth = config.auth != null ? config.auth : Streamer.Auth.DEFAULT;
        info.mode = config.mode != null ? config.mode : Streamer.Mode.AUDIO_VIDEO;
        info.idleTimeout = config.idleTimeout;
        return info;
    }

    /**
     * Builds the protocol's connection for info and connects it on the selector thread. With a
     * previous connection, the new one takes its place under the same id (RTMP login), unless
     * that id was released meanwhile.
     */
    boolean startTcpConnection(int id, BaseConnectionInfo info, TcpConnection previous) {
        final TcpConnection connection;
        try {
            if (info.uri.startsWith("rtmp")) {
                connection = new RtmpConnection(this, id, info);
            } else {
                connection = new RtspConnection(this, id, info);
            }
            startSelector();
        } catch (IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return false;
        }
        if (previous == null) {
            mConnections.put(id, connection);
        } else if (!mConnections.replace(id, previous, connection)) {
            connection.release();
            return false;
        }
        runOnSelectorThread(connection::connect);
        return true;
    }

    int createConnection(SrtConfig config) {
        if (config == null) {
            return -1;
        }
        int id = nextId();
        SrtConnection connection = new SrtConnection(id, this, config, null);
        mConnections.put(id, connection);
        connection.start();
        return id;
    }

    int createConnection(RistConfig config) {
        if (config == null) {
            return -1;
        }
        int id = nextId();
        SrtConnection connection = new SrtConnection(id, this, null, config);
        mConnections.put(id, connection);
        connection.start();
        return id;
    }

    int createConnection(NdiConfig config) {
        if (config == null) {
            return -1;
        }
        int id = nextId();
        NdiConnection connection = new NdiConnection(id, this, config, mStreamer.mListener);
        mConnections.put(id, connection);
        connection.start();
        return id;
    }

    void releaseConnection(int id) {
        Connection connection = mConnections.remove(id);
        if (connection instanceof TcpConnection) {
            runOnSelectorThread(connection::release);
        } else if (connection != null) {
            connection.release();
        }
    }

    void release() {
        for (Integer id : mConnections.keySet()) {
            releaseConnection(id);
        }
        Thread thread;
        synchronized (this) {
            thread = mSelectorThread;
            mSelectorThread = null;
        }
        if (thread != null) {
            // The thread runs the queued releases before it ends.
            thread.interrupt();
            mSelector.wakeup();
            try {
                thread.join(2000);
                mSelector.close();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (IOException e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
    }

    private void runOnSelectorThread(Runnable task) {
        mTasks.add(task);
        Selector selector = mSelector;
        if (selector != null) {
            selector.wakeup();
        }
    }

    private synchronized void startSelector() throws IOException {
        if (mSelectorThread != null) {
            return;
        }
        if (mSelector == null || !mSelector.isOpen()) {
            mSelector = Selector.open();
        }
        final Selector selector = mSelector;
        mSelectorThread = new Thread("ConnectionManager") {
            @Override
            public void run() {
                long lastCheck = SystemClock.elapsedRealtime();
                try {
                    while (true) {
                        Runnable task;
                        while ((task = mTasks.poll()) != null) {
                            task.run();
                        }
                        if (isInterrupted()) {
                            break;
                        }
                        selector.select(POLL_MS);
                        for (SelectionKey key : selector.selectedKeys()) {
                            ((TcpConnection) key.attachment()).processEvent(key);
                        }
                        selector.selectedKeys().clear();
                        boolean check = SystemClock.elapsedRealtime() - lastCheck >= TcpConnection.INTERVAL;
                        if (check) {
                            lastCheck += TcpConnection.INTERVAL;
                        }
                        for (Connection c : mConnections.values()) {
                            if (c instanceof TcpConnection) {
                                TcpConnection tcp = (TcpConnection) c;
                                try {
                                    if (check) {
                                        tcp.verifyInactivity();
                                    }
                                    if (tcp.getSendBufferRemaining() == 0) {
                                        tcp.onSend();
                                    }
                                } catch (RuntimeException e) {
                                    Log.e(TAG, Log.getStackTraceString(e));
                                    tcp.close();
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                }
            }
        };
        mSelectorThread.start();
    }

    Selector getSelector() {
        return mSelector;
    }

    int getSendBufferSize() {
        return SEND_BUFFER_SIZE;
    }

    String getUserAgent() {
        return mStreamer.mUserAgent;
    }

    StreamBuffer getStreamBuffer() {
        return mStreamer.mStreamBuffer;
    }

    StreamBuffer getNdiPreviewBuffer() {
        return mStreamer.mNdiPreviewBuffer;
    }

    synchronized SrtSender getSrtSender() {
        if (mSrtSender == null) {
            mSrtSender = new SrtSender();
        }
        return mSrtSender;
    }

    synchronized NdiSender getNdiSender() {
        if (mNdiSender == null) {
            mNdiSender = new NdiSender();
        }
        return mNdiSender;
    }

    /**
     * Posts Listener.onConnectionStateChanged on the listener's handler (called at once when it
     * has none).
     */
    void notifyOnStateChange(int id, Streamer.ConnectionState state, Streamer.Status status) {
        mStreamer.log(TAG, "connection " + id + ": " + state + " " + status);
        final Streamer.Listener listener = mStreamer.mListener;
        Streamer.post(listener, () -> listener.onConnectionStateChanged(id, state, status, null));
    }

    TcpStats getTcpStats(int id) {
        Connection c = mConnections.get(id);
        return c != null ? c.getTcpStats() : null;
    }

    CBytePerfMon getSrtStats(int id) {
        Connection c = mConnections.get(id);
        return c != null ? c.getSrtStats() : null;
    }

    RistStatsSenderPeer getRistStats(int id) {
        Connection c = mConnections.get(id);
        return c != null ? c.getRistStats() : null;
    }

    NdiStats getNdiStats(int id) {
        Connection c = mConnections.get(id);
        return c != null ? c.getNdiStats() : null;
    }
}
