/*
 * Stand-in for the stream player of com.dorsara.libsldp, a native library that can't be had here.
 * createStream opens the stream's transport on a thread of its own: TCP to the host and port of an
 * SLDP or plain URI, UDP to the host and port of an SRT config. It reports CONNECTED and PLAYING
 * once bytes arrive, DISCONNECTED with CONN_FAIL when the host can't be reached or the peer closes,
 * and FAILED with NO_DATA when nothing arrives within PlayerConfig.thresholdMs. It reads and drops
 * what arrives: it decodes and plays nothing. Callbacks run on the listener's getHandler().
 */
package com.dorsara.libsldp;

import android.os.Handler;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class SldpPlayer {

    public enum Mode { AUDIO_ONLY }

    public enum ConnectionState { CONNECTED, DISCONNECTED }

    public enum Status { SUCCESS, CONN_FAIL, AUTH_FAIL, HANDSHAKE_FAIL, NO_DATA }

    public enum PlaybackState { PLAYING, FAILED }

    public interface PlayerListener {
        Handler getHandler();

        void onRtmpMeta(int connectionId, JSONObject jsonMeta);

        void onIcyMeta(int connectionId, byte[] metadata);

        void onConnectionStateChanged(int connectionId, ConnectionState state, Status status, JSONObject jsonMeta);

        void onPlaybackStateChanged(PlaybackState state, Status status, String text);
    }

    /**
     * Ids are unique across players, so a late event of a released player never matches the id
     * of the next one.
     */
    private static final AtomicInteger sNextId = new AtomicInteger(1);
    private static final int SRT_LISTENER = 1;
    private static final int SRT_RENDEZVOUS = 2;

    private final Map<Integer, Stream> mStreams = new ConcurrentHashMap<>();
    private PlayerListener mListener;

    public void setListener(PlayerListener listener) {
        mListener = listener;
    }

    public int createStream(PlayerConfig config, SrtConfig srt) {
        return start(new Stream(config, srt.host, srt.port, true, srt.connectMode));
    }

    public int createStream(PlayerConfig config, SldpConfig sldp) {
        return createStream(config, sldp.uri);
    }

    public int createStream(PlayerConfig config, String uri) {
        URI u = URI.create(uri);
        int port = u.getPort();
        if (port == -1) {
            port = defaultPort(u.getScheme());
        }
        return start(new Stream(config, u.getHost(), port, false, 0));
    }

    public void releaseConnection(int connectionId) {
        Stream stream = mStreams.remove(connectionId);
        if (stream != null) {
            stream.close();
        }
    }

    public void release() {
        for (Integer id : mStreams.keySet()) {
            releaseConnection(id);
        }
    }

    private int start(Stream stream) {
        mStreams.put(stream.mId, stream);
        Thread thread = new Thread(stream, "SldpPlayer-" + stream.mId);
        thread.setDaemon(true);
        thread.start();
        return stream.mId;
    }

    private static int defaultPort(String scheme) {
        if ("rtmp".equalsIgnoreCase(scheme)) {
            return 1935;
        }
        if ("sldps".equalsIgnoreCase(scheme) || "rtmps".equalsIgnoreCase(scheme)) {
            return 443;
        }
        return 80;
    }

    private class Stream implements Runnable {
        private final int mId = sNextId.getAndIncrement();
        private final PlayerListener mStreamListener = mListener;
        private final String mHost;
        private final int mPort;
        private final boolean mUdp;
        private final int mSrtMode;
        private final int mThresholdMs;
        private volatile boolean mReleased;
        private volatile Closeable mSocket;

        Stream(PlayerConfig config, String host, int port, boolean udp, int srtMode) {
            mHost = host;
            mPort = port;
            mUdp = udp;
            mSrtMode = srtMode;
            mThresholdMs = config.thresholdMs;
        }

        @Override
        public void run() {
            byte[] buffer = new byte[4096];
            boolean playing = false;
            try {
                InputStream input = null;
                DatagramSocket datagramSocket = null;
                try {
                    if (mUdp) {
                        datagramSocket = openUdp();
                    } else {
                        Socket socket = keep(new Socket());
                        socket.connect(new InetSocketAddress(mHost, mPort), mThresholdMs);
                        socket.setSoTimeout(mThresholdMs);
                        input = socket.getInputStream();
                    }
                } catch (IOException | IllegalArgumentException e) {
                    post(() -> mStreamListener.onConnectionStateChanged(mId, ConnectionState.DISCONNECTED, Status.CONN_FAIL, null));
                    return;
                }
                while (true) {
                    int length;
                    if (mUdp) {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        datagramSocket.receive(packet);
                        length = packet.getLength();
                    } else {
                        length = input.read(buffer);
                    }
                    if (length < 0) {
                        break;
                    }
                    if (length > 0 && !playing) {
                        playing = true;
                        post(() -> {
                            mStreamListener.onConnectionStateChanged(mId, ConnectionState.CONNECTED, Status.SUCCESS, null);
                            mStreamListener.onPlaybackStateChanged(PlaybackState.PLAYING, Status.SUCCESS, null);
                        });
                    }
                }
                post(() -> mStreamListener.onConnectionStateChanged(mId, ConnectionState.DISCONNECTED, Status.CONN_FAIL, null));
            } catch (SocketTimeoutException e) {
                post(() -> mStreamListener.onPlaybackStateChanged(PlaybackState.FAILED, Status.NO_DATA, e.getMessage()));
            } catch (IOException e) {
                post(() -> mStreamListener.onConnectionStateChanged(mId, ConnectionState.DISCONNECTED, Status.CONN_FAIL, null));
            } finally {
                closeSocket();
            }
        }

        /**
         * A listener waits on the port for the peer; a caller or a rendezvous peer connects to the
         * host and port and sends a one-byte datagram, so the peer learns where to send.
         */
        private DatagramSocket openUdp() throws IOException {
            DatagramSocket socket = keep(new DatagramSocket(null));
            socket.setSoTimeout(mThresholdMs);
            if (mSrtMode == SRT_LISTENER) {
                socket.bind(new InetSocketAddress(mPort));
            } else {
                socket.bind(new InetSocketAddress(mSrtMode == SRT_RENDEZVOUS ? mPort : 0));
                socket.connect(new InetSocketAddress(mHost, mPort));
                socket.send(new DatagramPacket(new byte[1], 1));
            }
            return socket;
        }

        /**
         * Events of a released stream are dropped, also those already posted.
         */
        private void post(Runnable event) {
            if (!mReleased) {
                mStreamListener.getHandler().post(() -> {
                    if (!mReleased) {
                        event.run();
                    }
                });
            }
        }

        /**
         * A socket opened after the stream was released is closed at once, so its connect fails.
         */
        private synchronized <T extends Closeable> T keep(T socket) throws IOException {
            mSocket = socket;
            if (mReleased) {
                socket.close();
            }
            return socket;
        }

        synchronized void close() {
            mReleased = true;
            closeSocket();
        }

        private void closeSocket() {
            Closeable socket = mSocket;
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
