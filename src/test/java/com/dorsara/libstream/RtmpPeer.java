package com.dorsara.libstream;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * An RTMP server on 127.0.0.1 for the app's tests, with StreamerConnectionTest's messages: it
 * takes one publisher (handshake, connect, createStream, publish) and hands over each audio and
 * video message it then receives.
 */
public class RtmpPeer implements AutoCloseable {
    private final ServerSocket mServer;
    public final BlockingQueue<byte[]> audio = new LinkedBlockingQueue<>();
    public final BlockingQueue<byte[]> video = new LinkedBlockingQueue<>();
    public volatile boolean accepted;
    public volatile boolean publishing;
    public volatile boolean closed;

    /**
     * @param port 0 for any free one
     */
    public RtmpPeer(int port) throws IOException {
        mServer = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        new Thread(this::serve, "RtmpPeer").start();
    }

    public int getPort() {
        return mServer.getLocalPort();
    }

    private void serve() {
        try (Socket s = mServer.accept()) {
            accepted = true;
            s.setSoTimeout(10000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            StreamerConnectionTest.handshake(in, out);
            int[] chunkSize = {128};
            while (true) {
                byte[][] msg = StreamerConnectionTest.readMessage(in, chunkSize);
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
                        info.put("code", "NetConnection.Connect.Success");
                        StreamerConnectionTest.writeCommand(out, "_result", tx, info);
                    } else if ("createStream".equals(cmd.get(0))) {
                        StreamerConnectionTest.writeCommand(out, "_result", tx, 1.0);
                    } else if ("publish".equals(cmd.get(0))) {
                        info.put("level", "status");
                        info.put("code", "NetStream.Publish.Start");
                        StreamerConnectionTest.writeCommand(out, "onStatus", 0, info);
                        publishing = true;
                    }
                }
            }
        } catch (IOException e) {
            // the publisher closed the connection, or close()
        } finally {
            closed = true;
        }
    }

    @Override
    public void close() throws IOException {
        mServer.close();
    }
}
