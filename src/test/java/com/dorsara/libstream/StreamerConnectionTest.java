package com.dorsara.libstream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Publishing from Streamer.createConnection to small loopback peers started here. */
@RunWith(RobolectricTestRunner.class)
public class StreamerConnectionTest {
    private static final byte[] SPS = {0x67, 0x42, (byte) 0xC0, 0x1F, (byte) 0xDA, 0x01, 0x40, 0x16, (byte) 0xE8};
    private static final byte[] PPS = {0x68, (byte) 0xCE, 0x3C, (byte) 0x80};
    private static final byte[] ASC = {0x12, 0x10};

    private final LinkedBlockingQueue<String> mStates = new LinkedBlockingQueue<>();
    private final ExecutorService mPeers = Executors.newCachedThreadPool();
    private HandlerThread mThread;
    private TestStreamer mStreamer;

    /** Capture is not part of these tests. */
    private static class TestStreamer extends Streamer {
        TestStreamer() {
            super(100);
        }
        @Override public void startVideoCapture() { throw new UnsupportedOperationException(); }
        @Override public void stopVideoCapture() { throw new UnsupportedOperationException(); }
        @Override public void toggleTorch() { throw new UnsupportedOperationException(); }
        @Override public void requestSyncFrame() { throw new UnsupportedOperationException(); }
        @Override public float getFps() { return mStreamBuffer.getFps(); }
        @Override public String getVideoCodecType() { return "video/avc"; }
        @Override public void changeBitRate(int bitRate) { throw new UnsupportedOperationException(); }
        @Override public void setPreciseTime(Date date) { throw new UnsupportedOperationException(); }
    }

    @Before
    public void setUp() {
        mThread = new HandlerThread("listener");
        mThread.start();
        Handler handler = new Handler(mThread.getLooper());
        mStreamer = new TestStreamer();
        mStreamer.setUserAgent("test/1.0");
        mStreamer.setListener(new Streamer.Listener() {
            @Override public Handler getHandler() { return handler; }
            @Override public void onConnectionStateChanged(int id, Streamer.ConnectionState state, Streamer.Status status, JSONObject info) {
                assertTrue(handler.getLooper().isCurrentThread());
                mStates.add(id + " " + state + " " + status);
            }
            @Override public void onVideoCaptureStateChanged(Streamer.CaptureState state) { }
            @Override public void onAudioCaptureStateChanged(Streamer.CaptureState state) { }
            @Override public void onRecordStateChanged(Streamer.RecordState state, Uri uri, Streamer.SaveMethod method) { }
            @Override public void onSnapshotStateChanged(Streamer.RecordState state, Uri uri, Streamer.SaveMethod method) { }
            @Override public void onMetadataReceived(int id, String metadata) { }
        });
        StreamBuffer.VideoFormatParams video = new StreamBuffer.VideoFormatParams();
        video.type = "video/avc";
        video.sps_buf = SPS;
        video.pps_buf = PPS;
        video.size = new Streamer.Size(320, 240);
        video.fps = 30;
        StreamBuffer.AudioFormatParams audio = new StreamBuffer.AudioFormatParams();
        audio.aacObjectType = 2;
        audio.samplingFrequencyIndex = 4;
        audio.channelCount = 2;
        audio.sampleRate = 44100;
        audio.configBuf = ASC;
        mStreamer.mStreamBuffer.setVideoFormatParams(video);
        mStreamer.mStreamBuffer.setAudioFormatParams(audio);
        // audio before the first key frame, then a second of alternating frames
        for (int i = 0; i < 30; i++) {
            mStreamer.mStreamBuffer.putItem(new BufferItem(BufferItem.FrameType.AUDIO, 1000000 + i * 33333, frame(0x21, 200), false));
            boolean key = i % 10 == 1;
            mStreamer.mStreamBuffer.putItem(new BufferItem(BufferItem.FrameType.VIDEO, 1000000 + i * 33333 + 100,
                    frame(key ? 0x65 : 0x41, key ? 3000 : 500), key));
        }
    }

    @After
    public void tearDown() {
        mStreamer.releaseConnectionManager();
        mPeers.shutdownNow();
        mThread.quitSafely();
    }

    private static byte[] frame(int first, int size) {
        byte[] b = new byte[size];
        Arrays.fill(b, (byte) 0x5A);
        b[3] = 1;
        b[4] = (byte) first;
        b[0] = b[1] = b[2] = 0;
        return b;
    }

    private void awaitState(int id, String stateAndStatus) throws InterruptedException {
        String wanted = id + " " + stateAndStatus;
        List<String> seen = new ArrayList<>();
        String s;
        while (seen.size() < 100 && (s = mStates.poll(15, TimeUnit.SECONDS)) != null) {
            seen.add(s);
            if (s.equals(wanted)) {
                return;
            }
        }
        throw new AssertionError("no " + wanted + " in " + seen);
    }

    private static ConnectionConfig config(String uri, Streamer.Auth auth, String user, String password) {
        ConnectionConfig c = new ConnectionConfig();
        c.uri = uri;
        c.auth = auth;
        c.username = user;
        c.password = password;
        return c;
    }

    // ---- RTMP ----

    /** The first audio and video messages that the peer gets, as the mode sends them. */
    private void assertRtmpMedia(RtmpPeer peer, Streamer.Mode mode) throws InterruptedException {
        if (mode != Streamer.Mode.VIDEO_ONLY) {
            assertArrayEquals(new byte[]{(byte) 0xAF, 0, 0x12, 0x10}, peer.audio.poll(15, TimeUnit.SECONDS));
            byte[] audio = peer.audio.poll(15, TimeUnit.SECONDS);
            assertEquals(202, audio.length);
            assertEquals(1, audio[1]);
        }
        if (mode != Streamer.Mode.AUDIO_ONLY) {
            byte[] avcc = peer.video.poll(15, TimeUnit.SECONDS);
            assertEquals(0x17, avcc[0]);
            assertEquals(0, avcc[1]);
            assertEquals(SPS.length, avcc[12]);
            byte[] key = peer.video.poll(15, TimeUnit.SECONDS);
            // key frame, NAL unit, no composition time, 4-byte length then the NAL
            assertArrayEquals(new byte[]{0x17, 1, 0, 0, 0, 0, 0, 0x0B, (byte) 0xB4, 0x65}, Arrays.copyOf(key, 10));
            assertEquals(0x27, peer.video.poll(15, TimeUnit.SECONDS)[0]);
        }
    }

    @Test
    public void publishesOverRtmp() throws Exception {
        try (RtmpPeer peer = new RtmpPeer(0)) {
            int id = mStreamer.createConnection(config("rtmp://127.0.0.1:" + peer.getPort() + "/live/key?x=1", Streamer.Auth.DEFAULT, null, null));
            awaitState(id, "INITIALIZED SUCCESS");
            awaitState(id, "CONNECTED SUCCESS");
            awaitState(id, "SETUP SUCCESS");
            awaitState(id, "RECORD SUCCESS");
            assertEquals("key?x=1", peer.publishName);
            assertRtmpMedia(peer, Streamer.Mode.AUDIO_VIDEO);
            TcpStats stats = mStreamer.getTcpStats(id);
            assertTrue(stats.videoFramesSent > 0 && stats.bytesSent > 3000);
            mStreamer.releaseConnection(id);
            awaitState(id, "DISCONNECTED SUCCESS");
        }
    }

    @Test
    public void aFramesSeiGoesAheadOfItsSliceOverRtmp() throws Exception {
        byte[] sei = {0x06, 0x01, 0x01, 0x00, (byte) 0x80};
        BufferItem item;
        for (long i = 0; (item = mStreamer.mStreamBuffer.getItem(i)) != null; i++) {
            item.setSeiData(sei);
        }
        try (RtmpPeer peer = new RtmpPeer(0)) {
            mStreamer.createConnection(config("rtmp://127.0.0.1:" + peer.getPort() + "/live/key", Streamer.Auth.DEFAULT, null, null));
            peer.video.poll(15, TimeUnit.SECONDS);
            byte[] key = peer.video.poll(15, TimeUnit.SECONDS);
            // the SEI's length and unit, then the slice's
            assertArrayEquals(new byte[]{0, 0, 0, 5, 6, 1, 1, 0, (byte) 0x80, 0, 0, 0x0B, (byte) 0xB4, 0x65},
                    Arrays.copyOfRange(key, 5, 19));
        }
    }

    @Test
    public void rtmpLoginAnswersTheChallengeAndARefusalEndsWithAuthFail() throws Exception {
        try (RtmpPeer peer = new RtmpPeer(0, "secret")) {
            ConnectionConfig audioOnly = config("rtmp://127.0.0.1:" + peer.getPort() + "/live/key", Streamer.Auth.RTMP, "u", "secret");
            audioOnly.mode = Streamer.Mode.AUDIO_ONLY;
            int id = mStreamer.createConnection(audioOnly);
            awaitState(id, "RECORD SUCCESS");
            assertRtmpMedia(peer, Streamer.Mode.AUDIO_ONLY);
            assertTrue(peer.video.isEmpty());
            mStreamer.releaseConnection(id);
        }
        try (RtmpPeer peer = new RtmpPeer(0, "other")) {
            int id = mStreamer.createConnection(config("rtmp://127.0.0.1:" + peer.getPort() + "/live/key", Streamer.Auth.DEFAULT, "u", "secret"));
            awaitState(id, "DISCONNECTED AUTH_FAIL");
            // an unknown user is refused for good, not asked again and again
            id = mStreamer.createConnection(config("rtmp://127.0.0.1:" + peer.getPort() + "/live/key", Streamer.Auth.DEFAULT, "nobody", "secret"));
            awaitState(id, "DISCONNECTED AUTH_FAIL");
        }
    }

    // ---- RTSP ----

    @Test
    public void publishesOverRtspWithDigestCredentialsFromTheUri() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            String base = "rtsp://127.0.0.1:" + server.getLocalPort() + "/live/cam";
            Future<List<String>> peer = mPeers.submit((Callable<List<String>>) () -> {
                List<String> log = new ArrayList<>();
                try (Socket s = server.accept()) {
                    s.setSoTimeout(10000);
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    OutputStream out = s.getOutputStream();
                    boolean recording = false;
                    int[] packets = new int[4];
                    while (packets[0] < 20 || packets[2] < 5) {
                        if (recording) {
                            assertEquals('$', in.readUnsignedByte());
                            int channel = in.readUnsignedByte();
                            byte[] rtp = new byte[in.readUnsignedShort()];
                            in.readFully(rtp);
                            packets[channel]++;
                            if (channel == 0 && (rtp[12] & 0x1F) == 28 && (rtp[13] & 0x80) != 0) {
                                log.add("FU-A start " + (rtp[13] & 0x1F));
                            } else if (channel == 2) {
                                assertEquals(97, rtp[1] & 0x7F);
                                assertEquals(200 << 3, ByteBuffer.wrap(rtp, 14, 2).getShort());
                            }
                            continue;
                        }
                        String head = readHead(in);
                        String method = head.substring(0, head.indexOf(' '));
                        String cseq = header(head, "CSeq");
                        String length = header(head, "Content-Length");
                        byte[] body = new byte[length != null ? Integer.parseInt(length) : 0];
                        in.readFully(body);
                        String auth = header(head, "Authorization");
                        String reply = "RTSP/1.0 200 OK\r\nCSeq: " + cseq + "\r\n";
                        if ("ANNOUNCE".equals(method)) {
                            log.add(new String(body, StandardCharsets.UTF_8));
                            String ha1 = RtmpConnection.hex(RtmpConnection.md5("u:r:p w"));
                            String ha2 = RtmpConnection.hex(RtmpConnection.md5("ANNOUNCE:" + base));
                            boolean authorized = auth != null && auth.contains("response=\"" + RtmpConnection.hex(RtmpConnection.md5(ha1 + ":n:" + ha2)) + "\"");
                            if (!authorized) {
                                reply = "RTSP/1.0 401 Unauthorized\r\nCSeq: " + cseq + "\r\nWWW-Authenticate: Basic realm=\"r\"\r\nWWW-Authenticate: Digest realm=\"r\", nonce=\"n\"\r\n";
                            }
                        } else if ("SETUP".equals(method)) {
                            log.add("SETUP " + head.substring(head.indexOf(' ') + 1, head.indexOf(" RTSP")) + " " + header(head, "Transport"));
                            reply += "Session: 12345678;timeout=60\r\n";
                        } else if ("RECORD".equals(method)) {
                            log.add("RECORD " + header(head, "Session"));
                            recording = true;
                        }
                        out.write((reply + "\r\n").getBytes(StandardCharsets.US_ASCII));
                    }
                }
                return log;
            });
            int id = mStreamer.createConnection(config("rtsp://u:p%20w@127.0.0.1:" + server.getLocalPort() + "/live/cam", Streamer.Auth.DEFAULT, null, null));
            awaitState(id, "CONNECTED SUCCESS");
            awaitState(id, "SETUP SUCCESS");
            awaitState(id, "RECORD SUCCESS");
            List<String> log = peer.get(15, TimeUnit.SECONDS);
            String sdp = log.get(1);
            assertTrue(sdp, sdp.contains("a=rtpmap:96 H264/90000") && sdp.contains("sprop-parameter-sets=Z0LAH9oBQBbo,aM48gA==; profile-level-id=42c01f"));
            assertTrue(sdp, sdp.contains("a=rtpmap:97 MPEG4-GENERIC/44100/2") && sdp.contains("config=1210"));
            assertEquals("SETUP " + base + "/trackID=0 RTP/AVP/TCP;unicast;interleaved=0-1;mode=record", log.get(2));
            assertEquals("SETUP " + base + "/trackID=1 RTP/AVP/TCP;unicast;interleaved=2-3;mode=record", log.get(3));
            assertEquals("RECORD 12345678", log.get(4));
            assertEquals("FU-A start 5", log.get(5));
        }
    }

    private static String readHead(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        while (!sb.toString().endsWith("\r\n\r\n")) {
            sb.append((char) in.read());
        }
        return sb.toString();
    }

    private static String header(String head, String name) {
        for (String line : head.split("\r\n")) {
            if (line.startsWith(name + ": ")) {
                return line.substring(name.length() + 2);
            }
        }
        return null;
    }

    // ---- SRT through the sender stand-in ----

    @Test
    public void sendsMpegTsOverSrtToALoopbackUdpPeer() throws Exception {
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            peer.setSoTimeout(10000);
            SrtConfig srt = new SrtConfig();
            srt.host = "127.0.0.1";
            srt.port = peer.getLocalPort();
            int id = mStreamer.createConnection(srt);
            awaitState(id, "CONNECTED SUCCESS");
            awaitState(id, "SETUP SUCCESS");
            awaitState(id, "RECORD SUCCESS");
            Map<Integer, Integer> units = new HashMap<>();
            byte[] buf = new byte[1500];
            long bytes = 0;
            while (units.getOrDefault(0x100, 0) < 3 || units.getOrDefault(0x101, 0) < 3 || !units.containsKey(0)) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                peer.receive(p);
                bytes += p.getLength();
                assertEquals(0, p.getLength() % 188);
                for (int i = 0; i < p.getLength(); i += 188) {
                    assertEquals(0x47, buf[i]);
                    int pid = (buf[i + 1] & 0x1F) << 8 | buf[i + 2] & 0xFF;
                    if ((buf[i + 1] & 0x40) != 0) {
                        int payload = i + 4 + ((buf[i + 3] & 0x20) != 0 ? 1 + (buf[i + 4] & 0xFF) : 0);
                        if (pid == 0x101) {
                            // PES header, then the ADTS header
                            assertEquals((byte) 0xC0, buf[payload + 3]);
                            assertEquals((byte) 0xFF, buf[payload + 14]);
                        } else if (pid == 0x100) {
                            assertEquals((byte) 0xE0, buf[payload + 3]);
                        }
                        units.merge(pid, 1, Integer::sum);
                    }
                }
            }
            // the sender reads its stats every 500 ms while it sends
            Thread.sleep(600);
            mStreamer.mStreamBuffer.putItem(new BufferItem(BufferItem.FrameType.AUDIO, 3000000, frame(0x21, 200), false));
            com.dorsara.libsrtsender.CBytePerfMon stats = mStreamer.getSrtStats(id);
            long sent = 0;
            for (int i = 0; i < 50 && sent < bytes; i++, Thread.sleep(100)) {
                synchronized (stats.lock) {
                    sent = stats.byteSentTotal;
                }
            }
            assertTrue(sent + " of " + bytes, sent >= bytes);
            mStreamer.releaseConnection(id);
            awaitState(id, "DISCONNECTED SUCCESS");
        }
    }

    // ---- failures ----

    @Test
    public void unreachableOrUnusableDestinationsFail() throws Exception {
        int port;
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        int id = mStreamer.createConnection(config("rtmp://127.0.0.1:" + port + "/live/key", Streamer.Auth.DEFAULT, null, null));
        awaitState(id, "DISCONNECTED CONN_FAIL");
        id = mStreamer.createConnection(config("rtsp://127.0.0.1:" + port + "/cam", Streamer.Auth.DEFAULT, null, null));
        awaitState(id, "DISCONNECTED CONN_FAIL");
        assertEquals(-1, mStreamer.createConnection(config("http://127.0.0.1/x", Streamer.Auth.DEFAULT, null, null)));

        // SRT without a stream format to send fails once, and release adds no second DISCONNECTED
        mStreamer.mStreamBuffer.setVideoFormatParams(null);
        SrtConfig srt = new SrtConfig();
        srt.host = "127.0.0.1";
        srt.port = port;
        id = mStreamer.createConnection(srt);
        awaitState(id, "DISCONNECTED UNKNOWN_FAIL");
        mStreamer.releaseConnection(id);
        assertEquals(null, mStates.poll(500, TimeUnit.MILLISECONDS));
    }
}
