/*
 * Holds what capture, recording and sending share: one StreamBuffer that the audio listener and
 * the subclasses' encoders fill, a ConnectionManager created on first use that reads it for every
 * connection, and an optional Recorder. Audio settings (gain, silence, device, effects) live in
 * fields, so they apply to the next capture and are forwarded to a running AudioListener. Listener
 * callbacks go through post, which uses the listener's handler when it has one. release stops
 * recording before audio capture, then closes the connections and frees the encoder.
 */
package com.dorsara.libstream;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.AudioRouting;
import android.media.MicrophoneInfo;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.dorsara.libsrtsender.CBytePerfMon;
import com.dorsara.libsrtsender.RistStatsSenderPeer;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Base of the streamers the app holds. It owns the buffer of encoded frames and the connections
 * that send them; capture belongs to the subclasses.
 */
public abstract class Streamer {

    public enum ConnectionState {
        INITIALIZED, CONNECTED, SETUP, RECORD, DISCONNECTED, KEY_FRAME_REQUIRED
    }

    public enum Status {
        SUCCESS, CONN_FAIL, AUTH_FAIL, UNKNOWN_FAIL
    }

    public enum CaptureState {
        STARTED, STOPPED, FAILED, ENCODER_FAIL
    }

    public enum RecordState {
        INITIALIZED, STARTED, STOPPED, FAILED
    }

    public enum SaveMethod {
        FILE, MEDIA_STORE, SAF
    }

    /**
     * The ordinal is stored with each connection row, so the order must not change.
     */
    public enum Auth {
        DEFAULT, LLNW, PERISCOPE, RTMP, AKAMAI
    }

    /**
     * The ordinal is stored with each connection row, so the order must not change.
     */
    public enum Mode {
        AUDIO_VIDEO, VIDEO_ONLY, AUDIO_ONLY
    }

    public enum ConcurrentCameraMode {
        OFF, PICTURE_IN_PICTURE, SIDE_BY_SIDE
    }

    public enum PreviewMode {
        FULL_VIEW, FIT
    }

    /**
     * Width and height in pixels; equal when both match, and hashCode agrees with equals.
     */
    public static class Size implements Comparable<Size> {
        public int width;
        public int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /**
         * Width over height as a double, so 1920x1080 gives about 1.78; a zero height gives
         * infinity, or NaN when both are zero.
         */
        public double getRatio() {
            return (double) width / (double) height;
        }

        /**
         * Orders by pixel count, then by width.
         */
        @Override
        public int compareTo(Size other) {
            // Pixel counts are multiplied as long so large sizes can't overflow; 1920x1080 and
            // 1080x1920 tie on pixels and then order by width, the portrait size first.
            int c = Long.compare((long) width * height, (long) other.width * other.height);
            return c != 0 ? c : Integer.compare(width, other.width);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Size)) {
                return false;
            }
            Size other = (Size) o;
            return width == other.width && height == other.height;
        }

        @Override
        public int hashCode() {
            return 31 * width + height;
        }

        @Override
        public String toString() {
            return width + "x" + height;
        }
    }

    public static class FpsRange {
        public int fpsMin;
        public int fpsMax;

        public FpsRange(int fpsMin, int fpsMax) {
            this.fpsMin = fpsMin;
            this.fpsMax = fpsMax;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof FpsRange)) {
                return false;
            }
            FpsRange other = (FpsRange) o;
            return fpsMin == other.fpsMin && fpsMax == other.fpsMax;
        }

        @Override
        public int hashCode() {
            // Uses both bounds, as equals does, so equal ranges always hash alike.
            return 31 * fpsMin + fpsMax;
        }

        @Override
        public String toString() {
            return "[" + fpsMin + ", " + fpsMax + "]";
        }
    }

    public static class ConcurrentCameraInfo {
        public ConcurrentCameraMode mode = ConcurrentCameraMode.OFF;
        public final List<String> cameraIds = new ArrayList<>();
        public String selectedCameraId;
    }

    /**
     * State callbacks; each is posted on the handler that getHandler returns.
     */
    public interface Listener {
        Handler getHandler();
        void onConnectionStateChanged(int connectionId, ConnectionState state, Status status, JSONObject info);
        void onVideoCaptureStateChanged(CaptureState state);
        void onAudioCaptureStateChanged(CaptureState state);
        void onRecordStateChanged(RecordState state, Uri uri, SaveMethod method);
        void onSnapshotStateChanged(RecordState state, Uri uri, SaveMethod method);
        void onMetadataReceived(int connectionId, String metadata);
    }

    public interface AudioCallback {
        void onAudioDelivered(int audioFormat, byte[] data, int offset, int length, int channelCount, int sampleRate);
    }

    public interface AudioRecordingStateListener {
        Handler getHandler();
        void onAudioRecordingConfigurationChanged(AudioRecordingConfiguration configuration);
        void onRoutingChanged(AudioRouting audioRouting);
    }

    /**
     * Told of each frame drawn for the stream, with its timestamp in nanoseconds.
     */
    public interface RenderListener {
        void onFrameRendered(long timestampNs);
    }

    /**
     * Receives the library's log lines (the app may keep them in its event log).
     */
    public interface LoggerListener {
        void onLog(String tag, String message);
    }

    protected Context mContext;
    protected Listener mListener;
    protected LoggerListener mLoggerListener;
    protected String mUserAgent;
    protected final StreamBuffer mStreamBuffer;
    // Frames of the reduced NDI preview encoder; null when no preview is encoded.
    protected StreamBuffer mNdiPreviewBuffer;
    // Frames of the custom recorder's video encoder; null when the recording takes the stream's video.
    protected StreamBuffer mRecordBuffer;
    /**
     * Created by the first createConnection and nulled by releaseConnectionManager; the getters
     * read it once into a local, so the null check and the call see the same manager.
     */
    protected ConnectionManager mConnectionManager;

    /**
     * maxBufferItems bounds the stream buffer; values below 1 become 1.
     */
    protected Streamer(int maxBufferItems) {
        mStreamBuffer = new StreamBuffer(maxBufferItems);
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setLoggerListener(LoggerListener loggerListener) {
        mLoggerListener = loggerListener;
    }

    /**
     * Sent as the RTMP flashVer and the RTSP User-Agent.
     */
    public void setUserAgent(String userAgent) {
        mUserAgent = userAgent;
    }

    /**
     * How many items the buffer may hold back to put audio and video in timestamp order; 0
     * passes every item on at once.
     */
    public void setMaxDelayedItems(int maxDelayedItems) {
        mStreamBuffer.setMaxDelayedItems(maxDelayedItems);
    }

    private synchronized ConnectionManager connectionManager() {
        if (mConnectionManager == null) {
            // Synchronized so two first calls from different threads share one manager.
            mConnectionManager = new ConnectionManager(this);
        }
        return mConnectionManager;
    }

    /**
     * RTMP (rtmp, rtmps) or RTSP (rtsp, rtsps) connection to config.uri.
     * @return connection id, or -1 when the uri can't be used
     */
    public int createConnection(ConnectionConfig config) {
        // Every kind of connection goes through the same manager, created here on first use.
        return connectionManager().createConnection(config);
    }

    public int createConnection(SrtConfig config) {
        return connectionManager().createConnection(config);
    }

    public int createConnection(RistConfig config) {
        return connectionManager().createConnection(config);
    }

    public int createConnection(NdiConfig config) {
        return connectionManager().createConnection(config);
    }

    public void releaseConnection(int connectionId) {
        // With no manager yet, there is nothing to release.
        ConnectionManager cm = mConnectionManager;
        if (cm != null) {
            cm.releaseConnection(connectionId);
        }
    }

    /**
     * Closes every connection and stops the connection threads; for the subclasses' release().
     */
    protected synchronized void releaseConnectionManager() {
        if (mConnectionManager != null) {
            mConnectionManager.release();
            // The next createConnection then builds a new manager.
            mConnectionManager = null;
        }
    }

    /**
     * The stats getters return null for an unknown id or a connection of another kind. SRT and
     * RIST stats are live objects: lock their lock field while reading.
     */
    public TcpStats getTcpStats(int connectionId) {
        // Null until a connection has been created, and again after release.
        ConnectionManager cm = mConnectionManager;
        return cm != null ? cm.getTcpStats(connectionId) : null;
    }

    public CBytePerfMon getSrtStats(int connectionId) {
        ConnectionManager cm = mConnectionManager;
        return cm != null ? cm.getSrtStats(connectionId) : null;
    }

    public RistStatsSenderPeer getRistStats(int connectionId) {
        ConnectionManager cm = mConnectionManager;
        return cm != null ? cm.getRistStats(connectionId) : null;
    }

    public NdiStats getNdiStats(int connectionId) {
        ConnectionManager cm = mConnectionManager;
        return cm != null ? cm.getNdiStats(connectionId) : null;
    }

    /**
     * Runs report on the listener's handler, or at once when it has none; not at all without a
     * listener.
     */
    static void post(Listener listener, Runnable report) {
        if (listener == null) {
            return;
        }
        Handler handler = listener.getHandler();
        if (handler != null) {
            // With a handler the report runs later on its thread, so the caller can return before
            // the listener hears of it.
            handler.post(report);
        } else {
            report.run();
        }
    }

    protected void notifyVideoCaptureState(final CaptureState state) {
        final Listener listener = mListener;
        // The listener is read once, so the callback runs on the same object post checked for null
        // even if setListener changes it before the report runs.
        post(listener, () -> listener.onVideoCaptureStateChanged(state));
    }

    void log(String tag, String message) {
        LoggerListener logger = mLoggerListener;
        // Lines are dropped when no logger is set.
        if (logger != null) {
            logger.onLog(tag, message);
        }
    }

    // Video capture and encoding belong to the subclasses.
    public abstract void startVideoCapture();
    public abstract void stopVideoCapture();
    public abstract void toggleTorch();
    /** Asks the video encoder for a key frame. */
    public abstract void requestSyncFrame();
    public abstract float getFps();
    /** The video encoder's MIME type, e.g. "video/avc". */
    public abstract String getVideoCodecType();
    /** Sets the video encoder's bit rate in bits per second (adaptive bitrate). */
    public abstract void changeBitRate(int bitRate);
    /** NTP-corrected wall clock for the SEI time codes. */
    public abstract void setPreciseTime(Date date);

    // region Audio capture and recording

    // PCM is read one AAC frame (1024 samples per channel) at a time.
    private static final int AAC_FRAME_SAMPLES = 1024;

    protected AudioEncoder mAudioEncoder;
    private AudioListener mAudioListener;
    private float mGain = 1.0f;
    private boolean mSilence;
    private AudioDeviceInfo mPreferredDevice;
    // The platform effects capture may use; setAudioEffect switches them, before or during capture.
    private final Map<UUID, Boolean> mAudioEffects = new HashMap<>();
    private Recorder mRecorder;

    {
        // All three effects start off; these keys are also the only UUIDs setAudioEffect accepts.
        mAudioEffects.put(AudioEffect.EFFECT_TYPE_AEC, false);
        mAudioEffects.put(AudioEffect.EFFECT_TYPE_AGC, false);
        mAudioEffects.put(AudioEffect.EFFECT_TYPE_NS, false);
    }

    /**
     * The AAC encoder for the microphone; null streams no audio.
     */
    public void setAudioEncoder(AudioEncoder audioEncoder) {
        // startAudioCapture does nothing while this is null.
        mAudioEncoder = audioEncoder;
    }

    public void startAudioCapture() {
        startAudioCapture(null, null);
    }

    /**
     * Opens the microphone (the AudioConfig's source, rate and channels) and starts the capture
     * thread, which reports onAudioCaptureStateChanged.
     * @param audioCallback gets every PCM buffer (the level meter), or null
     * @param stateListener told of recording configuration and routing changes, or null
     */
    public synchronized void startAudioCapture(AudioCallback audioCallback, AudioRecordingStateListener stateListener) {
        // Does nothing without an encoder or while capture already runs.
        if (mAudioEncoder == null || mAudioListener != null) {
            return;
        }
        final AudioConfig config = mAudioEncoder.getConfig();
        // Only mono or stereo: any count other than 1 opens a stereo input.
        final int channelMask = config.channelCount == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        // One read is one AAC frame of 16-bit PCM: 1024 samples of 2 bytes per channel, so 4096
        // bytes in stereo.
        final int readSize = AAC_FRAME_SAMPLES * 2 * config.channelCount;
        // AudioRecord wants whole frames; a whole number of reads is that.
        final int minSize = AudioRecord.getMinBufferSize(config.sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
        // The minimum rounded up to whole reads, but at least four reads: a minimum of 7680 with
        // 4096-byte reads gives two reads, raised to four, so 16384 bytes.
        final int bufferSize = Math.max(4, (minSize + readSize - 1) / readSize) * readSize;
        final AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // The listener starts with the current gain, effects, device and silence, so settings made
        // before capture apply from the first sample.
        final AudioListenerAudioRecord listener = new AudioListenerAudioRecord(mStreamBuffer, config.audioSource,
                mPreferredDevice, null, mAudioEncoder, mGain, mAudioEffects, config.microphoneDirection, mListener, audioCallback, audioManager);
        listener.mAudioRecordingStateListener = stateListener;
        listener.setSilence(mSilence);
        try {
            listener.startRecording(config.sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        } catch (Exception e) {
            Log.e("Streamer", "can't open the microphone: " + e);
            listener.release();
            // The listener is released and mAudioListener stays null, so capture can be started
            // again after the failure.
            notifyAudioCaptureState(CaptureState.FAILED);
            return;
        }
        // Only a listener that opened the microphone is kept.
        mAudioListener = listener;
        listener.start(config.sampleRate, config.channelCount, readSize);
    }

    private void notifyAudioCaptureState(final CaptureState state) {
        final Listener listener = mListener;
        post(listener, () -> listener.onAudioCaptureStateChanged(state));
    }

    public synchronized void stopAudioCapture() {
        if (mAudioListener == null) {
            return;
        }
        mAudioListener.stop();
        // Clearing the field lets a later startAudioCapture open the microphone again.
        mAudioListener = null;
        mAudioEncoder.stop();
    }

    /**
     * Sends silence instead of the microphone while true.
     */
    public synchronized void setSilence(boolean silence) {
        // Stored for the next capture and passed to a running one; gain and the preferred device
        // follow the same rule.
        mSilence = silence;
        if (mAudioListener != null) {
            mAudioListener.setSilence(silence);
        }
    }

    /**
     * Multiplies the microphone's samples by gain (1 leaves them as they are).
     */
    public synchronized void setGain(float gain) {
        mGain = gain;
        if (mAudioListener != null) {
            mAudioListener.setGain(gain);
        }
    }

    public synchronized void setPreferredDevice(AudioDeviceInfo deviceInfo) {
        mPreferredDevice = deviceInfo;
        if (mAudioListener != null) {
            mAudioListener.setPreferredDevice(deviceInfo);
        }
    }

    /**
     * Switches a platform effect (AudioEffect.EFFECT_TYPE_AEC, _AGC or _NS) on the microphone.
     */
    public synchronized void setAudioEffect(UUID uuid, boolean enable) {
        // Any UUID other than the three set in the initializer is ignored.
        if (!mAudioEffects.containsKey(uuid)) {
            return;
        }
        mAudioEffects.put(uuid, enable);
        if (mAudioListener != null) {
            mAudioListener.setAudioEffect(uuid, enable);
        }
    }

    /**
     * @return the microphones capture uses, or null when not capturing or unknown
     */
    public synchronized List<MicrophoneInfo> getActiveMicrophones() {
        return mAudioListener != null ? mAudioListener.getActiveMicrophones() : null;
    }

    /**
     * Records the stream (the audio when capturing, the video when there is a video encoder) into
     * an MP4 at uri: a file:// path or a content:// Uri opened for writing. Reports
     * onRecordStateChanged STARTED, then STOPPED or FAILED, with uri and saveMethod. A recording
     * already on is stopped first.
     * @return false when nothing can be recorded or uri can't be opened
     */
    public synchronized boolean startRecord(Uri uri, SaveMethod saveMethod) {
        // A running recording is closed before anything is checked, so even a false result leaves
        // none running.
        stopRecord();
        final boolean audio = mAudioListener != null;
        // Video is recorded whenever the subclass reports a video codec type.
        final boolean video = getVideoCodecType() != null;
        if (!audio && !video) {
            return false;
        }
        final Recorder recorder = new Recorder(mContext, mStreamBuffer,
                mRecordBuffer != null ? mRecordBuffer : mStreamBuffer, mListener, audio, video);
        if (!recorder.start(uri, saveMethod)) {
            return false;
        }
        // The recorder is kept only once it has opened uri.
        mRecorder = recorder;
        if (video) {
            // A key frame is requested at once, so the file's video need not wait for the
            // encoder's next one.
            requestSyncFrame();
        }
        return true;
    }

    /**
     * Goes on recording into uri from the next key frame; the current file then reports STOPPED.
     * @return false when not recording or uri can't be opened
     */
    public synchronized boolean splitRecord(Uri uri, SaveMethod saveMethod) {
        // Nothing changes when no recording runs or the recorder can't open uri.
        if (mRecorder == null || !mRecorder.split(uri, saveMethod)) {
            return false;
        }
        // As in startRecord, a key frame is requested so the new file can begin on it.
        if (getVideoCodecType() != null) {
            requestSyncFrame();
        }
        return true;
    }

    public synchronized void stopRecord() {
        if (mRecorder != null) {
            mRecorder.stop();
            mRecorder = null;
        }
    }

    /**
     * Stops recording and audio capture, closes the connections and releases the audio encoder.
     * Subclasses release their video part and call this.
     */
    public void release() {
        // Recording stops first, then audio capture, then the connections, and the encoder last; a
        // step whose part is absent does nothing.
        stopRecord();
        stopAudioCapture();
        releaseConnectionManager();
        if (mAudioEncoder != null) {
            mAudioEncoder.release();
            mAudioEncoder = null;
        }
    }

    // endregion
}
