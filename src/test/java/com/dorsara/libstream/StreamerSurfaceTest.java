/*
 * Checks the streaming library end to end on Robolectric, using a scripted AAC encoder, a
 * pass-through AVC encoder and a microphone that returns a constant level. setUp installs these
 * static shadows, and tearDown releases the streamer and removes them, so no test sees another
 * test's codecs. Each test builds a streamer, starts capture and polls the stream buffer through
 * waitFor, which also runs the main looper so that listener callbacks land in mEvents. The first
 * test follows PCM through the buffer into an MPEG-TS datagram. The others cover recording to a
 * file, the two-source mix and chunked PCM reads.
 */
package com.dorsara.libstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class StreamerSurfaceTest {
    // AudioSpecificConfig: AAC LC, 44100 Hz (index 4), 2 channels
    private static final byte[] AAC_CONFIG = {0x12, 0x10};
    /**
     * Every 16-bit slot the microphone returns holds this value, so an encoded frame's first
     * sample shows what gain or silence did to it.
     */
    private static final short SAMPLE = 1000;

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    final List<String> mEvents = new CopyOnWriteArrayList<>();
    private StreamerSurface mStreamer;

    /**
     * Callbacks arrive through the main-looper handler, so mEvents only grows when a test idles
     * the main looper, as waitFor does.
     */
    private final Streamer.Listener mListener = new Streamer.Listener() {
        final Handler mHandler = new Handler(Looper.getMainLooper());
        public Handler getHandler() { return mHandler; }
        public void onConnectionStateChanged(int id, Streamer.ConnectionState state, Streamer.Status status, JSONObject info) { mEvents.add("connection " + state); }
        public void onVideoCaptureStateChanged(Streamer.CaptureState state) { mEvents.add("video " + state); }
        public void onAudioCaptureStateChanged(Streamer.CaptureState state) { mEvents.add("audio " + state); }
        public void onRecordStateChanged(Streamer.RecordState state, Uri uri, Streamer.SaveMethod method) { mEvents.add("record " + state + " " + uri); }
        public void onSnapshotStateChanged(Streamer.RecordState state, Uri uri, Streamer.SaveMethod method) { }
        public void onMetadataReceived(int id, String metadata) { }
    };

    @Before
    public void setUp() {
        // The "AAC encoder" turns each PCM buffer into a frame holding its first two samples.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(8192, 64,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    public void process(ByteBuffer in, ByteBuffer out) {
                        // Caps the input at four bytes past its position, so each output frame
                        // holds just the first two 16-bit samples of its PCM buffer, and
                        // firstSample reads the first of them.
                        in.limit(Math.min(in.limit(), in.position() + 4));
                        out.put(in);
                    }
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        // Putting csd-0 on the configured format is what gives the stream buffer
                        // its AudioFormatParams, which the first test reads back from these two
                        // bytes.
                        format.setByteBuffer("csd-0", ByteBuffer.wrap(AAC_CONFIG));
                    }
                }));
        // Video frames are copied unchanged; the tests only need a video format to appear.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1024, 1024,
                (in, out) -> out.put(in)));
        // The microphone gives a constant level, in real time (10 ms per read).
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Zeroes the region first, so an odd trailing byte that the loop below skips is
                // left at zero.
                ByteBuffer.wrap(data, offset, size).order(ByteOrder.nativeOrder()).asShortBuffer()
                        .put(new short[size / 2]).rewind();
                ByteBuffer b = ByteBuffer.wrap(data, offset, size).order(ByteOrder.nativeOrder());
                // putShort takes an absolute index into the whole array, hence offset plus i; with
                // offset 0 and size 4 the writes land at 0 and 2.
                for (int i = 0; i + 1 < size; i += 2) b.putShort(offset + i, SAMPLE);
                // The sleep paces reads like a real device, so items reach the buffer at a steady
                // rate.
                try { Thread.sleep(10); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                return size;
            }
        });
    }

    @After
    public void tearDown() {
        if (mStreamer != null) mStreamer.release();
        ShadowMediaCodec.clearCodecs();
        ShadowAudioRecord.clearSource();
    }

    /**
     * Tries up to 500 times with 10 ms sleeps, about five seconds plus the cost of each check, and
     * on timeout reports the events seen so far.
     */
    void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            // Runs posted listener callbacks before the check, since conditions such as "audio
            // STARTED" depend on them.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out waiting for " + what + "; events " + mEvents);
    }

    /**
     * Returns whatever the builder gives, including null; the first test relies on AUDIO_VIDEO
     * without a video config giving null.
     */
    StreamerSurface build(Streamer.Mode mode, boolean withVideoConfig) {
        StreamerSurfaceBuilder builder = new StreamerSurfaceBuilder();
        builder.setContext(RuntimeEnvironment.getApplication());
        builder.setListener(mListener);
        builder.setAudioConfig(new AudioConfig());
        if (withVideoConfig) builder.setVideoConfig(new VideoConfig());
        return builder.build(mode);
    }

    static short firstSample(BufferItem item) {
        // Reads the first sample in native order, the order the microphone wrote it in, because
        // the encoder copies bytes unchanged.
        return ByteBuffer.wrap(item.getData()).order(ByteOrder.nativeOrder()).getShort();
    }

    BufferItem lastAudioItem() {
        BufferItem last = null;
        // Walks the buffer by message index from getItem(0) until getItem returns null, keeping
        // the newest audio item; returns null before any audio has been encoded.
        for (BufferItem item = mStreamer.mStreamBuffer.getItem(0); item != null;
             item = mStreamer.mStreamBuffer.getItem(item.getMessageIndex() + 1)) {
            if (item.getMessageType() == BufferItem.FrameType.AUDIO) last = item;
        }
        return last;
    }

    @Test
    public void microphoneBecomesAacItemsThatReachAConnection() throws Exception {
        // Without a video configuration the builder gives no streamer at all.
        assertNull(build(Streamer.Mode.AUDIO_VIDEO, false));

        mStreamer = build(Streamer.Mode.AUDIO_VIDEO, true);
        assertNotNull(mStreamer);
        mStreamer.startAudioCapture();
        mStreamer.startVideoCapture();
        waitFor("capture", () -> mEvents.contains("audio STARTED") && mEvents.contains("video STARTED"));
        waitFor("AAC items", () -> lastAudioItem() != null);
        // These values come from parsing AAC_CONFIG, the csd-0 the encoder set, not from
        // AudioConfig.
        StreamBuffer.AudioFormatParams audio = mStreamer.mStreamBuffer.getAudioFormatParams();
        assertEquals(2, audio.aacObjectType);
        assertEquals(4, audio.samplingFrequencyIndex);
        assertEquals(2, audio.channelCount);
        // The PCM sample came through capture and encoding unchanged.
        assertEquals(SAMPLE, firstSample(lastAudioItem()));
        waitFor("video format", () -> mStreamer.mStreamBuffer.getVideoFormatParams() != null);
        assertEquals(new Streamer.Size(1280, 720), mStreamer.mStreamBuffer.getVideoFormatParams().size);

        // An audio-only SRT connection sends the frames as ADTS in MPEG-TS to a loopback peer.
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // receive throws after ten seconds without a datagram, ending the test instead of
            // hanging it.
            peer.setSoTimeout(10000);
            SrtConfig srt = new SrtConfig();
            srt.host = "127.0.0.1";
            srt.port = peer.getLocalPort();
            srt.mode = Streamer.Mode.AUDIO_ONLY;
            assertTrue(mStreamer.createConnection(srt) > 0);
            byte[] buf = new byte[1500];
            int adts = -1;
            while (adts < 0) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                peer.receive(packet);
                // Treats each datagram as a run of 188-byte transport packets from its first byte,
                // and stops at the first audio PES start.
                for (int i = 0; i < packet.getLength() && adts < 0; i += 188) {
                    // The 13-bit PID is the low five bits of byte 1 followed by all of byte 2.
                    int pid = (buf[i + 1] & 0x1F) << 8 | buf[i + 2] & 0xFF;
                    // 0x40 in byte 1 is the payload-unit-start flag, so only packets that open a
                    // PES match. When bit 0x20 of byte 3 is set, byte 4 holds the adaptation
                    // field's length, and the field plus its length byte is skipped: with length 7
                    // the ADTS header begins at i + 4 + 8 + 14 = i + 26, and without the field at
                    // i + 18.
                    if (pid == 0x101 && (buf[i + 1] & 0x40) != 0) {
                        // PES header (14 bytes with PTS), then the 7-byte ADTS header
                        adts = i + 4 + ((buf[i + 3] & 0x20) != 0 ? 1 + (buf[i + 4] & 0xFF) : 0) + 14;
                    }
                }
            }
            // An ADTS header starts with the 0xFF sync byte, which confirms the offset arithmetic.
            assertEquals((byte) 0xFF, buf[adts]);
            // Skipping the 7 header bytes reaches the raw AAC payload, which here is the PCM the
            // encoder copied.
            assertEquals(SAMPLE, ByteBuffer.wrap(buf, adts + 7, 2).order(ByteOrder.nativeOrder()).getShort());
        }

        mStreamer.setGain(2);
        // Older items keep the old level, so this waits until the newest audio item carries 2 *
        // SAMPLE = 2000.
        waitFor("gain", () -> firstSample(lastAudioItem()) == 2 * SAMPLE);
        mStreamer.setSilence(true);
        // Silence overrides the gain set above: the newest item's first sample drops to 0.
        waitFor("silence", () -> firstSample(lastAudioItem()) == 0);

        mStreamer.stopAudioCapture();
        waitFor("stop", () -> mEvents.contains("audio STOPPED"));
    }

    @Test
    public void recordingMakesAFile() throws Exception {
        mStreamer = build(Streamer.Mode.AUDIO_ONLY, false);
        mStreamer.startAudioCapture();
        waitFor("AAC items", () -> lastAudioItem() != null);

        File file = new File(mFolder.getRoot(), "rec.mp4");
        Uri uri = Uri.fromFile(file);
        assertTrue(mStreamer.startRecord(uri, Streamer.SaveMethod.FILE));
        // Waiting for more than five items past this index shows that audio kept flowing while the
        // recording ran.
        long index = lastAudioItem().getMessageIndex();
        waitFor("more audio", () -> lastAudioItem().getMessageIndex() > index + 5);
        mStreamer.stopRecord();
        waitFor("record stopped", () -> mEvents.contains("record STOPPED " + uri));
        // In listener order, the file's STARTED event must come before its STOPPED event.
        assertTrue(mEvents.indexOf("record STARTED " + uri) < mEvents.indexOf("record STOPPED " + uri));
        assertTrue(file.length() > 0);
    }

    @Test
    public void aMixGivesWhatBothRecordsReadAndPushedChunksAreReadWhole() throws Exception {
        // Reads go microphone, then playback: the playback record gives half, then fails.
        int[] counts = {8, 4, 8, AudioRecord.ERROR_DEAD_OBJECT};
        AtomicInteger reads = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Each call returns the next count without touching data; a fifth call would run
                // off the end of counts.
                return counts[reads.getAndIncrement()];
            }
        });
        AudioListenerMix mix = new AudioListenerMix(new StreamBuffer(10), MediaRecorder.AudioSource.MIC, null, null,
                null, 1f, new HashMap<>(), -1, mListener, null, null);
        // Opens both records, so reads alternate between them in the order the comment above
        // gives.
        mix.createAudioRecord(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 4096);
        byte[] bytes = new byte[8];
        // The microphone gives 8 bytes and the playback record 4, and the mix returns 4: only the
        // length both sources filled.
        assertEquals(4, mix.read(bytes));
        // The microphone gives 8 bytes but the playback record gives ERROR_DEAD_OBJECT, and that
        // error code is passed through instead of a length.
        assertEquals(AudioRecord.ERROR_DEAD_OBJECT, mix.read(bytes));
        mix.release();

        AudioListenerPcm pcm = new AudioListenerPcm(new StreamBuffer(10), null, mListener, null);
        pcm.write(new byte[]{1, 2, 3, 4, 5, 6});
        byte[] part = new byte[4];
        assertEquals(4, pcm.read(part));
        // The second read returns the remaining two bytes, so part now holds 5 and 6, followed by
        // 3 and 4 left over from the first read.
        assertEquals(2, pcm.read(part));
        assertEquals(5, part[0]);
    }
}
