package com.dorsara.libstream;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * An RTMP server on 127.0.0.1 for the app's tests: it takes publishers one after another
 * (handshake, connect with an Adobe login when a password is set, createStream, publish) and hands
 * over each audio and video message it then receives.
 */
public class RtmpPeer implements AutoCloseable {
    private static final String SALT = "s4lt", OPAQUE = "0paque";
    private final ServerSocket mServer;
    private final String mPassword;
    public final BlockingQueue<byte[]> audio = new LinkedBlockingQueue<>();
    public final BlockingQueue<byte[]> video = new LinkedBlockingQueue<>();
    public volatile boolean accepted;
    public volatile String publishName;
    public volatile boolean publishing;
    public volatile boolean closed;

    /**
     * @param port 0 for any free one
     */
    public RtmpPeer(int port) throws IOException {
        this(port, null);
    }

    /**
     * @param password the one user "u" must log in with, null for no login
     */
    public RtmpPeer(int port, String password) throws IOException {
        mServer = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        mPassword = password;
        new Thread(this::serve, "RtmpPeer").start();
    }

    public int getPort() {
        return mServer.getLocalPort();
    }

    private void serve() {
        while (!mServer.isClosed()) {
            try (Socket s = mServer.accept()) {
                accepted = true;
                s.setSoTimeout(10000);
                session(new DataInputStream(s.getInputStream()), s.getOutputStream());
            } catch (IOException e) {
                // the publisher closed the connection, or close()
            } finally {
                closed = true;
            }
        }
    }

    /** Ends when the publisher closes the connection or its login is refused. */
    private void session(DataInputStream in, OutputStream out) throws IOException {
        handshake(in, out);
        // The chunk size, larger than the client's 4096-byte read buffer in one chunk, comes
        // behind the window size and in two writes: the client holds part of it behind a whole one.
        ByteArrayOutputStream start = new ByteArrayOutputStream();
        writeMessage(start, 5, 0, ByteBuffer.allocate(4).putInt(2500000).array());
        writeMessage(start, 1, 0, ByteBuffer.allocate(4).putInt(65536).array());
        out.write(start.toByteArray(), 0, 24);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        out.write(start.toByteArray(), 24, 8);
        int[] chunkSize = {128};
        while (true) {
            byte[][] msg = readMessage(in, chunkSize);
            int type = msg[0][0];
            if (type == 8) {
                audio.add(msg[1]);
            } else if (type == 9) {
                video.add(msg[1]);
            } else if (type == 20) {
                List<Object> cmd = RtmpConnection.amfReadAll(ByteBuffer.wrap(msg[1]));
                double tx = (Double) cmd.get(1);
                Map<String, Object> info = new LinkedHashMap<>();
                if ("connect".equals(cmd.get(0))) {
                    String refusal = login((String) ((Map<?, ?>) cmd.get(2)).get("app"));
                    if (refusal != null) {
                        info.put("level", "error");
                        info.put("description", "[ AccessManager.Reject ] : [ authmod=adobe ] : ?reason=" + refusal);
                        writeCommand(out, "_error", tx, info);
                        return;
                    }
                    info.put("code", "NetConnection.Connect.Success");
                    info.put("padding", new String(new byte[6000], StandardCharsets.US_ASCII).replace('\0', 'p'));
                    writeCommand(out, "_result", tx, info);
                } else if ("createStream".equals(cmd.get(0))) {
                    writeCommand(out, "_result", tx, 1.0);
                } else if ("publish".equals(cmd.get(0))) {
                    publishName = (String) cmd.get(3);
                    info.put("level", "status");
                    info.put("code", "NetStream.Publish.Start");
                    writeCommand(out, "onStatus", 0, info);
                    publishing = true;
                }
            }
        }
    }

    /** The reason the connect's app (with the login query) is refused for, null when it is let in. */
    private String login(String app) {
        if (mPassword == null) {
            return null;
        }
        if (!app.contains("response=")) {
            return app.contains("user=u") ? "needauth&user=u&salt=" + SALT + "&challenge=c&opaque=" + OPAQUE : "nosuchuser";
        }
        Map<String, String> q = new HashMap<>();
        for (String pair : app.substring(app.indexOf('?') + 1).split("&")) {
            q.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        String hash = android.util.Base64.encodeToString(RtmpConnection.md5("u" + SALT + mPassword), android.util.Base64.NO_WRAP);
        String expected = android.util.Base64.encodeToString(RtmpConnection.md5(hash + OPAQUE + q.get("challenge")), android.util.Base64.NO_WRAP);
        return expected.equals(q.get("response")) ? null : "authfailed";
    }

    /** The server's part of the RTMP handshake: S0, S1 and S2 (C1 echoed) for C0 and C1, then C2. */
    private static void handshake(DataInputStream in, OutputStream out) throws IOException {
        byte[] c0c1 = new byte[1537];
        in.readFully(c0c1);
        byte[] s0s1s2 = new byte[1 + 2 * 1536];
        s0s1s2[0] = 3;
        System.arraycopy(c0c1, 1, s0s1s2, 1537, 1536);
        out.write(s0s1s2);
        in.readFully(new byte[1536]);
    }

    private static byte[][] readMessage(DataInputStream in, int[] chunkSize) throws IOException {
        if (in.readUnsignedByte() >> 6 != 0) {
            throw new IOException("not a type 0 chunk");
        }
        byte[] h = new byte[11];
        in.readFully(h);
        int length = (h[3] & 0xFF) << 16 | (h[4] & 0xFF) << 8 | h[5] & 0xFF;
        byte[] payload = new byte[length];
        for (int pos = 0; pos < length; ) {
            if (pos > 0 && in.readUnsignedByte() >> 6 != 3) {
                throw new IOException("not a type 3 chunk");
            }
            int n = Math.min(chunkSize[0], length - pos);
            in.readFully(payload, pos, n);
            pos += n;
        }
        if (h[6] == 1) {
            chunkSize[0] = ByteBuffer.wrap(payload).getInt();
        }
        return new byte[][]{{h[6]}, payload};
    }

    private static void writeMessage(OutputStream out, int type, int csid, byte[] payload) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(12 + payload.length);
        b.put((byte) (csid == 0 ? 2 : csid)).put(new byte[3]).put((byte) (payload.length >> 16)).putShort((short) payload.length);
        b.put((byte) type).putInt(0).put(payload);
        out.write(b.array());
    }

    private static void writeCommand(OutputStream out, String name, double tx, Object arg) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        RtmpConnection.amfWrite(b, name);
        RtmpConnection.amfWrite(b, tx);
        RtmpConnection.amfWrite(b, null);
        RtmpConnection.amfWrite(b, arg);
        writeMessage(out, 20, 3, b.toByteArray());
    }

    @Override
    public void close() throws IOException {
        mServer.close();
    }
}
