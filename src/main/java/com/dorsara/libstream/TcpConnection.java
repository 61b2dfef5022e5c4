/*
 * Drives one non-blocking TCP connection, optionally over TLS, for subclasses that implement
 * onConnect, onSend, onRecv and onInactivityTimeout. After construction, connect() registers the
 * channel with the ConnectionManager's selector. processEvent(key) then handles each ready key: it
 * finishes the connect, runs the TLS handshake, reads into inBuffer (unwrapping when TLS is on)
 * and passes the bytes to onRecv, and flushes queued output when the socket is writable. Outgoing
 * bytes queue in outBuffer and, with TLS, are wrapped into wrappedBuffer_; write interest is added
 * only while bytes remain unsent. Failure paths call close(), which reports DISCONNECTED with
 * status_.
 */
package com.dorsara.libstream;

import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLParameters;

abstract class TcpConnection extends Connection {
    private static final String TAG = "TcpConnection";

    /**
     * Amount each verifyInactivity call adds to the idle time that is compared with idle_timeout_.
     */
    final static int INTERVAL = 2000;

    private SSLEngine ssl_engine_;
    /**
     * Chooses the read path in processEvent: false runs the handshake loop, true unwraps
     * application data for onRecv.
     */
    private boolean ssl_handshake_finished_;

    protected ConnectionManager connectionManager_;

    protected int connectionId_;
    protected Streamer.Mode mode_;
    protected String host_;
    protected int port_;
    protected boolean ssl_;
    /**
     * Zero or less disables the timeout check in verifyInactivity.
     */
    private final int idle_timeout_;

    /**
     * Calls of verifyInactivity since the last connect, read or write that moved bytes; each of
     * those resets it to 0.
     */
    protected int inactivity_count_ = 0;

    // Reported with DISCONNECTED when the socket closes; subclasses change it as they progress.
    protected Streamer.Status status_ = Streamer.Status.CONN_FAIL;

    protected long bytesSent_, bytesRecv_;

    private SocketChannel s_;

    /**
     * TLS records waiting for the socket, kept in read mode between calls; send grows it when a
     * new record does not fit.
     */
    private ByteBuffer wrappedBuffer_;
    /**
     * Scratch space for one wrapped record before it is appended to wrappedBuffer_.
     */
    private ByteBuffer record_;
    /**
     * Decrypted bytes in write mode, handed to onRecv; bytes onRecv leaves unconsumed stay at the
     * front for the next call.
     */
    private ByteBuffer unwrappedBuffer_;
    /**
     * inBuffer holds received bytes in write mode, so its position marks the end of the data;
     * outBuffer holds plaintext waiting to be sent, in read mode.
     */
    private ByteBuffer inBuffer, outBuffer;

    /**
     * Session packet buffer size, set only by init_ssl.
     */
    protected int wrappedBufferSize_;

    /**
     * Sizes outBuffer at one chunk plus 1024 bytes; an append larger than the free space makes put
     * throw.
     */
    protected static final int RTMP_PUBLISH_CHUNK_SIZE = 65535;

    /**
     * These counters feed getTcpStats; the Sent counters also gate loss counting in
     * updateAudioPacketsLost and updateVideoPacketsLost.
     */
    protected long audioPacketsSent_ = 0;
    protected long audioPacketsLost_ = 0;
    protected long videoPacketsSent_ = 0;
    protected long videoPacketsLost_ = 0;
    protected long lastAudioFrameId = 0;
    protected long lastVideoFrameId = 0;
    protected long initialTimestamp = 0;

    TcpConnection(ConnectionManager connectionManager, int connectionId, Streamer.Mode mode, String host, int port, boolean ssl, int idle_timeout)
            throws IOException {
        connectionManager_ = connectionManager;
        connectionId_ = connectionId;
        mode_ = mode;
        host_ = host;
        port_ = port;
        ssl_ = ssl;

        idle_timeout_ = idle_timeout;

        bytesSent_ = 0;
        bytesRecv_ = 0;

        inBuffer = ByteBuffer.allocate(4096);
        // Setting position and limit to 0 puts outBuffer in read mode with nothing pending, the
        // state that append's compact and send's hasRemaining test expect.
        outBuffer = ByteBuffer.allocate(RTMP_PUBLISH_CHUNK_SIZE + 1024);
        outBuffer.position(0);
        outBuffer.limit(0);

        s_ = SocketChannel.open();

        // A positive size from the manager sets SO_SNDBUF before connecting; the channel's
        // setOption is used from API 24, and older releases go through the socket object.
        if(connectionManager.getSendBufferSize() > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                s_.<Integer>setOption(StandardSocketOptions.SO_SNDBUF, connectionManager.getSendBufferSize());
                Log.d(TAG, "SO_SNDBUF: setOption=" + connectionManager.getSendBufferSize() + " getOption=: " + s_.<Integer>getOption(StandardSocketOptions.SO_SNDBUF));
            } else {
                s_.socket().setSendBufferSize(connectionManager.getSendBufferSize());
                Log.d(TAG, "setSendBufferSize=" + connectionManager.getSendBufferSize() + " getSendBufferSize=" + s_.socket().getSendBufferSize());
            }
        }

        // Selector registration in connect needs non-blocking mode; register throws on a blocking
        // channel.
        s_.configureBlocking(false);
    }

    /**
     * Builds a client SSLEngine for host_ and port_ and sizes the TLS buffers from its session. It
     * returns false after logging on any exception, and connect then calls close().
     */
    private boolean init_ssl() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // default trust managers validate the server certificate chain
            sslContext.init(null, null, null);
            ssl_engine_ = sslContext.createSSLEngine(host_, port_);
            ssl_engine_.setUseClientMode(true);
            // From API 24 the HTTPS rules also check that the certificate was issued for host_.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                SSLParameters params = ssl_engine_.getSSLParameters();
                params.setEndpointIdentificationAlgorithm("HTTPS");
                ssl_engine_.setSSLParameters(params);
            }
            wrappedBufferSize_ = ssl_engine_.getSession().getPacketBufferSize();
            wrappedBuffer_ = ByteBuffer.allocate(wrappedBufferSize_);
            record_ = ByteBuffer.allocate(wrappedBufferSize_);
            int unwrappedBufferSize = ssl_engine_.getSession().getApplicationBufferSize();
            unwrappedBuffer_ = ByteBuffer.allocate(unwrappedBufferSize);
            // Replaces the 4096-byte plain-path inBuffer; processEvent still doubles it when it
            // fills.
            inBuffer = ByteBuffer.allocate(unwrappedBufferSize * 2);
            Log.d(TAG, String.format("wrapped=%1$d unwrapped=%2$d in=%3$d", wrappedBufferSize_, unwrappedBufferSize, inBuffer.capacity()));
            return true;
        }
        catch(Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * INITIALIZED is reported only after TLS setup succeeds; a TLS setup failure goes straight to
     * close().
     */
    void connect() {
        Log.d(TAG, "Connect");

        try {
            if (ssl_) {
                if(!init_ssl()) {
                    Log.e(TAG, "failed to init ssl");
                    close();
                    return;
                }
            }
            notifyOnStateChange(Streamer.ConnectionState.INITIALIZED, Streamer.Status.SUCCESS);
            // Registration happens before connect so the selector reports completion through
            // OP_CONNECT. Any failure closes the socket, which reports DISCONNECTED with CONN_FAIL.
            s_.register(connectionManager_.getSelector(), SelectionKey.OP_CONNECT, this);
            InetSocketAddress addr = new InetSocketAddress(host_,port_);
            s_.connect(addr);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            close();
            return;
        }
    }

    /**
     * onConnect runs once the socket, and with TLS the handshake, is ready; onSend runs after
     * queued output drains on write readiness; onRecv gets a write-mode buffer and returns how
     * many leading bytes it consumed; onInactivityTimeout is called from verifyInactivity.
     */
    abstract void onConnect();
    abstract void onSend();
    abstract int onRecv(ByteBuffer inBuffer);
    abstract void onInactivityTimeout();


    /**
     * US-ASCII encoding replaces characters outside that set with the charset's substitute byte.
     */
    void send(String s) throws IOException {
        byte[] toSend = s.getBytes("US-ASCII");
        send(toSend, 0, toSend.length);
    }

    void send(byte[] buf) throws IOException {
        send(buf, 0, buf.length);
    }

    /**
     * Clears out, wraps from in, and on OK flips out so it is ready for the socket. Any other
     * status, or an exception, closes the connection. An exception yields a synthetic CLOSED
     * result, so callers only need to test the status. Whatever out held before is discarded by
     * the clear.
     */
    SSLEngineResult wrap(ByteBuffer in, ByteBuffer out) {
        SSLEngineResult result;
        try {
            out.clear();
            result = ssl_engine_.wrap(in, out);
            if(result.getStatus() != SSLEngineResult.Status.OK) {
                Log.e(TAG, "failed to wrap output data");
                close();
                return result;
            }
            out.flip();
            return result;
        }
        catch(Exception e) {
            Log.e(TAG, "failed to wrap output data");
            close();
            result = new SSLEngineResult(SSLEngineResult.Status.CLOSED, SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING, 0, 0);
            return result;
        }
    }

    void send(byte[] buf, int offset, int len) throws IOException {
        if(outBuffer == null) {
            close();
            return;
        }

        // Bytes always go through outBuffer first. On the TLS path all of it is wrapped, one
        // record at a time, and the records queue behind the bytes not yet written.
        append(buf,offset,len);
        if(ssl_) {
            while (outBuffer.hasRemaining()) {
                SSLEngineResult result = wrap(outBuffer, record_);
                if (result.getStatus() != SSLEngineResult.Status.OK) {
                    close();
                    return;
                }
                // wrappedBuffer_ is in read mode here; compact keeps unsent records at the front
                // and switches to write mode for the append. Example: 100 unsent bytes in a
                // 200-byte buffer leave 100 free, so a 150-byte record grows it to 100 + 150 =
                // 250.
                wrappedBuffer_.compact();
                if (wrappedBuffer_.remaining() < record_.remaining()) {
                    wrappedBuffer_ = expandBuffer(wrappedBuffer_, wrappedBuffer_.position() + record_.remaining());
                }
                wrappedBuffer_.put(record_);
                wrappedBuffer_.flip();
            }
            // Only one write is attempted here; sendBuffer flushes what is left when the selector
            // reports write readiness.
            SendInternal(wrappedBuffer_);
        }
        else {
            SendInternal(outBuffer);
        }
    }

    /**
     * Writes whatever the socket accepts now. A partial write adds OP_WRITE so that processEvent's
     * writable branch finishes it; onSend is not called from here.
     */
    private void SendInternal(ByteBuffer buf) throws  IOException {
        int r = s_.write(buf);
        if(r > 0) {
            inactivity_count_ = 0;
            bytesSent_ += r;
        }
        if(buf.hasRemaining()) {
            setOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
        }
    }

    /**
     * Bytes queued but not yet written, taken from the buffer the socket writes from on the
     * current path; 0 when that buffer is absent.
     */
    int getSendBufferRemaining() {
        if(ssl_) {
            return wrappedBuffer_ != null ? wrappedBuffer_.remaining(): 0;
        }
        else {
            return outBuffer != null ? outBuffer.remaining() : 0;
        }
    }

    void append(byte[] buf) {
        append(buf, 0, buf.length);
    }

    /**
     * Queues bytes without sending: compact turns the read-mode buffer into write mode after the
     * pending bytes, put appends (BufferOverflowException if they don't fit), and flip returns it
     * to read mode.
     */
    void append(byte[] buf, int offset, int len) {
        if(outBuffer == null) {
            close();
            return;
        }
        outBuffer.compact();
        outBuffer.put(buf,offset,len);
        outBuffer.flip();
    }

    /**
     * Fires when the call count times INTERVAL reaches idle_timeout_. Example: with idle_timeout_
     * at 10000 it fires on the sixth call after a reset, when the count is 5 (5 × 2000 = 10000).
     * It fires again on each later call until traffic resets the count.
     */
    void verifyInactivity() {
        if(idle_timeout_ > 0 && inactivity_count_ * INTERVAL >= idle_timeout_) {
            onInactivityTimeout();
        }
        inactivity_count_++;
    }

    /**
     * Drops the first count bytes of a write-mode buffer and shifts the rest down. Example: with
     * position 10 and count 4, bytes 4..9 move to 0..5 and position becomes 6. A count at or above
     * position empties the buffer.
     */
    private void skip(ByteBuffer buf, int count) {
        int skip = count;
        if(buf.position() <= skip) {
            buf.clear();
        }
        else {
            int len = buf.position() - skip;
            int dst = 0;
            while (dst < len) {
                buf.put(dst, buf.get(skip));
                skip++;
                dst++;
            }
            buf.position(len);
        }
    }

    /**
     * Tests connect, read and write readiness in turn, so one key can pass through several
     * branches; any exception closes the connection.
     */
    void processEvent(SelectionKey key) {
        if(key == null)
            return;
        try {
            if (key.isConnectable()) {
                // false means the connect is still in progress, and the key keeps waiting on
                // OP_CONNECT.
                if (s_.finishConnect()) {
                    inactivity_count_ = 0;
                    setOps(SelectionKey.OP_READ);
                    // This path expects a client engine to start with NEED_WRAP. Wrapping the
                    // empty outBuffer produces the first handshake message, and the rest of the
                    // handshake runs in the read branch.
                    if(ssl_) {
                        ssl_engine_.beginHandshake();
                        SSLEngineResult.HandshakeStatus hs = ssl_engine_.getHandshakeStatus();
                        if(hs == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
                            wrap(outBuffer, wrappedBuffer_);
                            SendInternal(wrappedBuffer_);
                        }
                        else {
                            Log.e(TAG, "unexpected handshake status on connect, hs=" + hs);
                            close();
                        }
                    }
                    else {
                        onConnect();
                    }
                }
            }
            if (key.isReadable()) {

                int bytes_read = s_.read(inBuffer);
                // -1 is end of stream. A full buffer reads nothing: it grows, since onRecv waits
                // for more bytes than it holds.
                if (bytes_read < 0) {
                    close();
                    return;
                }
                if (!inBuffer.hasRemaining()) {
                    inBuffer = expandBuffer(inBuffer, inBuffer.capacity() * 2);
                }
                inactivity_count_ = 0;
                bytesRecv_ += bytes_read;

                if(ssl_) {
                    if(ssl_handshake_finished_) {
                        SSLEngineResult result;
                        // Unwraps one record at a time and hands each to onRecv, until
                        // BUFFER_UNDERFLOW reports an incomplete record and the method returns. On
                        // API 21 and 22 the body runs once per read event.
                        do {
                            inBuffer.flip();
                            result = ssl_engine_.unwrap(inBuffer, unwrappedBuffer_);
                            inBuffer.compact();
                            if (result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
                                return; // goto wait for more data
                            }
                            else if (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
                                // Doubling keeps the decrypted bytes already held; onRecv still
                                // runs before the loop retries the unwrap.
                                unwrappedBuffer_ = expandBuffer(unwrappedBuffer_, unwrappedBuffer_.capacity() * 2);
                                Log.d(TAG, "expand unwrapped buffer; capacity=" + unwrappedBuffer_.capacity());
                            }
                            else if (result.getStatus() != SSLEngineResult.Status.OK) {
                                Log.e(TAG, "failed to unwrap input buffer=" + result.getStatus());
                                close();
                                return;
                            }
                            int consumed = onRecv(unwrappedBuffer_);
                            skip(unwrappedBuffer_, consumed);
                        } while (Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP_MR1);
                    }
                    else {
                        // Steps the handshake until it finishes or an engine call returns a status
                        // other than OK. A NEED_UNWRAP on an incomplete record returns
                        // BUFFER_UNDERFLOW, which leaves the rest of the handshake for the next
                        // read event.
                        SSLEngineResult.HandshakeStatus hs = ssl_engine_.getHandshakeStatus();
                        SSLEngineResult.Status ssl_status = SSLEngineResult.Status.OK;
                        int loop_count = 0;
                        while(hs != SSLEngineResult.HandshakeStatus.FINISHED &&
                                hs != SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING &&
                                ssl_status == SSLEngineResult.Status.OK) {
                            // On API 21 and 22 a read event runs at most three handshake steps;
                            // the fourth pass breaks because loop_count has reached 3.
                            if(Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
                                if(loop_count++ == 3)
                                    break;
                            }
                            if(hs == SSLEngineResult.HandshakeStatus.NEED_UNWRAP) {
                                inBuffer.flip();
                                SSLEngineResult result = ssl_engine_.unwrap(inBuffer, unwrappedBuffer_);
                                inBuffer.compact();
                                hs = result.getHandshakeStatus();
                                ssl_status = result.getStatus();
                            }
                            else if(hs == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
                                SSLEngineResult result = wrap(outBuffer, wrappedBuffer_);
                                hs = result.getHandshakeStatus();
                                ssl_status = result.getStatus();
                                if (ssl_status == SSLEngineResult.Status.OK) {
                                    SendInternal(wrappedBuffer_);
                                }
                            }
                            else if(hs == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                                // Delegated tasks run synchronously within this call.
                                for (; ; ) {
                                    Runnable runnable = ssl_engine_.getDelegatedTask();
                                    if (runnable == null) {
                                        break;
                                    }
                                    runnable.run();
                                }
                                hs = ssl_engine_.getHandshakeStatus();
                                if (hs == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                                    // The catch at the end of this method handles it by closing
                                    // the connection.
                                    throw new Exception("handshake shouldn't need additional tasks");
                                }
                            }
                            else {
                                Log.e(TAG, "unexpected hs=" + hs);
                                close();
                                return;
                            }
                        }
                        // onConnect fires only when the loop ends on a finished handshake with an
                        // OK status; otherwise a later read event resumes the handshake.
                        if((hs == SSLEngineResult.HandshakeStatus.FINISHED ||
                                hs == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) &&
                                ssl_status == SSLEngineResult.Status.OK) {
                            Log.d(TAG, "ssl handshake finished");
                            ssl_handshake_finished_ = true;
                            onConnect();
                        }
                    }
                }
                else {
                    // On the plain path onRecv reads inBuffer directly, and bytes it leaves
                    // unconsumed shift to the front.
                    int consumed = onRecv(inBuffer);
                    skip(inBuffer, consumed);
                }
            }

            // Flushes the buffer that SendInternal left partly written.
            if (key.isWritable()) {
                if(ssl_) {
                    sendBuffer(wrappedBuffer_);
                }
                else {
                    sendBuffer(outBuffer);
                }
            }
        }
        catch(Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            close();
        }
    }

    /**
     * Replaces the key's interest set. A missing key means the channel is no longer registered
     * with the selector, so the connection is closed.
     */
    private void setOps(int ops) {
        if(s_ == null)
            return;
        SelectionKey key = s_.keyFor(connectionManager_.getSelector());
        if(key == null) {
            close();
            return;
        }
        key.interestOps(ops);
    }

    /**
     * Once the buffer drains, write interest is dropped so the selector stops waking on
     * writability, and onSend lets the subclass queue more.
     */
    private void sendBuffer(ByteBuffer buf) {
        try {
            int result = s_.write(buf);
            if (result > 0) {
                inactivity_count_ = 0;
                bytesSent_ += result;
            }
            if (buf.hasRemaining() == false) {
                setOps(SelectionKey.OP_READ);
                onSend();
            }
        }
        catch(IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            close();
        }
    }

    /**
     * Synchronized and idempotent, since s_ is null after the first close. If closing throws, s_
     * stays set. DISCONNECTED goes out once, with status_ (none when status_ is null).
     */
    protected synchronized void close() {
        if(s_ == null)
            return;
        try {
            s_.close();
            SelectionKey key = s_.keyFor(connectionManager_.getSelector());
            if(key != null) {
                key.cancel();
            }
            s_ = null;
            if (status_ != null)
                notifyOnStateChange(Streamer.ConnectionState.DISCONNECTED, status_);
        } catch (IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Sets SUCCESS before close, so the DISCONNECTED report carries SUCCESS instead of a failure
     * status.
     */
    @Override
    void release() {
        status_ = Streamer.Status.SUCCESS;
        close();
    }

    /**
     * Counts gaps between frame ids. Example: last 7 and new 10 give 10 − 7 − 1 = 2 lost. An id
     * below the last one resets the base to 0, so id 3 after 50 counts 2. Gaps count only once
     * audioPacketsSent_ is nonzero, so the first frame's distance from 0 is ignored.
     */
    void updateAudioPacketsLost(BufferItem bufferItem) {
        if(bufferItem.getFrameId() < lastAudioFrameId)
            lastAudioFrameId = 0;
        long audioPacketsLostCurrent = bufferItem.getFrameId() - lastAudioFrameId - 1;

        if (audioPacketsSent_ != 0 && audioPacketsLostCurrent != 0) {
            Log.w(TAG, "audio frames lost " + audioPacketsLostCurrent);
            audioPacketsLost_ += audioPacketsLostCurrent;
        }

        lastAudioFrameId = bufferItem.getFrameId();
    }

    /**
     * Same gap counting as updateAudioPacketsLost, for video frame ids and videoPacketsSent_.
     */
    void updateVideoPacketsLost(BufferItem bufferItem) {
        if(bufferItem.getFrameId() < lastVideoFrameId)
            lastVideoFrameId = 0;
        long videoPacketsLostCurrent = bufferItem.getFrameId() - lastVideoFrameId - 1;

        if (videoPacketsSent_ != 0 && videoPacketsLostCurrent != 0) {
            Log.w(TAG, "video frames lost " + videoPacketsLostCurrent);
            videoPacketsLost_ += videoPacketsLostCurrent;
        }

        lastVideoFrameId = bufferItem.getFrameId();
    }

    /**
     * Drops the notification when there is no manager; otherwise forwards it tagged with
     * connectionId_.
     */
    void notifyOnStateChange(Streamer.ConnectionState connectionState, Streamer.Status status) {
        if (connectionManager_ == null)
            return;
        connectionManager_.notifyOnStateChange(connectionId_, connectionState, status);
    }

    /**
     * Expects buffer in write mode: copies its bytes up to position into a new buffer of the same
     * kind and byte order, and returns it in write mode at the same position. The old buffer is
     * left flipped.
     */
    private ByteBuffer expandBuffer(ByteBuffer buffer, int newCapacity)
    {
        ByteBuffer dst ;
        if(buffer.isDirect()) {
            dst = ByteBuffer.allocateDirect(newCapacity);
        } else {
            dst = ByteBuffer.allocate(newCapacity);
        }
        dst.order(buffer.order());
        buffer.flip();
        dst.put(buffer);
        return dst;
    }

    /**
     * Returns a new snapshot of the counters that later traffic does not change.
     */
    @Override
    TcpStats getTcpStats() {
        TcpStats stats = new TcpStats();
        stats.bytesRecv = bytesRecv_;
        stats.bytesSent = bytesSent_;
        stats.audioFramesSent = audioPacketsSent_;
        stats.audioFramesSkipped = audioPacketsLost_;
        stats.videoFramesSent = videoPacketsSent_;
        stats.videoFramesSkipped = videoPacketsLost_;
        return stats;
    }
}
