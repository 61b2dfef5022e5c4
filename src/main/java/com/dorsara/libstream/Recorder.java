/*
 * Records the stream to MP4 files. start opens the first Output, reports STARTED and launches a
 * thread that polls the shared StreamBuffer, and a separate video buffer when one is given, from
 * its current end, handing each frame to write. write takes a pending split file only at a
 * boundary frame and starts each file's muxer lazily from the buffers' format parameters. split
 * and stop run on the caller's thread and share only mNext with the recording thread, under the
 * object's lock; mOutput stays with the thread until stop has joined it. stop may only follow a
 * successful start, because it interrupts and joins mThread.
 */
package com.dorsara.libstream;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes the StreamBuffer's frames (the video from the custom recorder's buffer when there is one)
 * into MP4 files with MediaMuxer, on a thread of its own that
 * reads the buffer as a connection does. A file opens at once and reports STARTED; its muxer
 * starts once the formats of the recorded tracks are known, at a video key frame when video is
 * recorded. split moves on to the next file at the next such frame (the old file reports STOPPED,
 * the new one STARTED); stop closes the file: STOPPED, or FAILED when no frame was written.
 */
class Recorder {
    private static final String TAG = "Recorder";
    /**
     * How long the recording thread sleeps when neither buffer has a new item; the interrupt from
     * stop cuts the sleep short.
     */
    private static final long POLL_MS = 10;

    /**
     * One MP4 file and its muxer's state. The track indexes stay -1 until startMuxer adds them,
     * and started is set only after muxer.start succeeded. Once failed is set, the file takes no
     * more writes and gets no final report, because FAILED has already been sent.
     */
    private static class Output {
        final Uri uri;
        final Streamer.SaveMethod saveMethod;
        // null for a file:// Uri, which the muxer opens by path
        final ParcelFileDescriptor fd;
        final MediaMuxer muxer;
        int audioTrack = -1;
        int videoTrack = -1;
        boolean started;
        boolean failed;
        /**
         * Timestamp of the frame that started the muxer; write drops any sample older than this.
         */
        long firstTimestampUs;
        /**
         * Samples written so far; close reports FAILED when this is still 0.
         */
        long frames;

        Output(Uri uri, Streamer.SaveMethod saveMethod, ParcelFileDescriptor fd, MediaMuxer muxer) {
            this.uri = uri;
            this.saveMethod = saveMethod;
            this.fd = fd;
            this.muxer = muxer;
        }
    }

    private final Context mContext;
    private final StreamBuffer mStreamBuffer;
    // the video's buffer: the stream's, or the custom recorder's encoder's
    private final StreamBuffer mVideoBuffer;
    private final Streamer.Listener mListener;
    /**
     * Which tracks go into each file; with mVideo false, every frame counts as a file boundary.
     */
    private final boolean mAudio;
    private final boolean mVideo;
    /**
     * Reused for every sample; only the recording thread touches it.
     */
    private final MediaCodec.BufferInfo mInfo = new MediaCodec.BufferInfo();
    private Thread mThread;
    private Output mOutput;
    /**
     * File queued by split and guarded by this. write takes it at the next boundary; otherwise
     * stop or a later split closes it.
     */
    private Output mNext;

    Recorder(Context context, StreamBuffer streamBuffer, StreamBuffer videoBuffer, Streamer.Listener listener,
             boolean audio, boolean video) {
        mContext = context;
        mStreamBuffer = streamBuffer;
        mVideoBuffer = videoBuffer;
        mListener = listener;
        mAudio = audio;
        mVideo = video;
    }

    /**
     * Returns false when the file can't be opened; in that case no thread is started and nothing
     * is reported.
     */
    boolean start(Uri uri, Streamer.SaveMethod saveMethod) {
        mOutput = open(uri, saveMethod);
        if (mOutput == null) {
            return false;
        }
        notifyState(Streamer.RecordState.STARTED, mOutput);
        mThread = new Thread("Recorder") {
            @Override
            public void run() {
                record();
            }
        };
        mThread.start();
        return true;
    }

    /**
     * Opens the next file right away on the caller's thread, so an open failure returns false and
     * leaves the current file running. A split that arrives before the previous one was taken
     * replaces it, and the older pending file is closed without a report because it never reported
     * STARTED.
     */
    boolean split(Uri uri, Streamer.SaveMethod saveMethod) {
        final Output next = open(uri, saveMethod);
        if (next == null) {
            return false;
        }
        final Output previous;
        synchronized (this) {
            previous = mNext;
            mNext = next;
        }
        if (previous != null) {
            close(previous, false);
        }
        return true;
    }

    /**
     * Interrupting and joining first means the recording thread no longer touches mOutput or takes
     * mNext, so both can be closed here. A pending file closes silently; the current one reports
     * STOPPED or FAILED, unless it has already reported FAILED.
     */
    void stop() {
        mThread.interrupt();
        try {
            mThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (this) {
            if (mNext != null) {
                close(mNext, false);
                mNext = null;
            }
        }
        close(mOutput, true);
    }

    /**
     * A file Uri reaches the muxer by path. Any other Uri is opened read-write through the content
     * resolver, and its descriptor stays in Output until close. On any exception, a descriptor
     * that was opened is closed and null is returned.
     */
    private Output open(Uri uri, Streamer.SaveMethod saveMethod) {
        ParcelFileDescriptor fd = null;
        try {
            final MediaMuxer muxer;
            if ("file".equals(uri.getScheme())) {
                muxer = new MediaMuxer(uri.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } else {
                fd = mContext.getContentResolver().openFileDescriptor(uri, "rw");
                muxer = new MediaMuxer(fd.getFileDescriptor(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            }
            return new Output(uri, saveMethod, fd, muxer);
        } catch (Exception e) {
            Log.e(TAG, "can't open " + uri + ": " + e);
            closeQuietly(fd);
            return null;
        }
    }

    private void record() {
        // Only frames that come after the start are recorded; with a buffer of its own, the video
        // comes from there and the stream's video is left.
        final boolean ownVideo = mVideoBuffer != mStreamBuffer;
        long index = end(mStreamBuffer);
        long videoIndex = end(mVideoBuffer);
        // Each pass takes at most one item from each buffer, so neither source holds up the other;
        // the loop ends on interrupt, whether it is seen here or during the sleep.
        while (!Thread.currentThread().isInterrupted()) {
            final BufferItem item = mStreamBuffer.getItem(index);
            final BufferItem videoItem = ownVideo ? mVideoBuffer.getItem(videoIndex) : null;
            if (item == null && videoItem == null) {
                try {
                    Thread.sleep(POLL_MS);
                } catch (InterruptedException e) {
                    break;
                }
                continue;
            }
            if (item != null) {
                index = item.getMessageIndex() + 1;
                if (!ownVideo || item.getMessageType() != BufferItem.FrameType.VIDEO) {
                    write(item);
                }
            }
            if (videoItem != null) {
                videoIndex = videoItem.getMessageIndex() + 1;
                write(videoItem);
            }
        }
    }

    /**
     * Follows message indexes from index 0 to one past the last item held. An empty buffer gives
     * 0; when the last item's message index is 7, the result is 8.
     */
    private static long end(StreamBuffer buffer) {
        long index = 0;
        for (BufferItem item = buffer.getItem(index); item != null; item = buffer.getItem(index)) {
            index = item.getMessageIndex() + 1;
        }
        return index;
    }

    private void write(BufferItem item) {
        final boolean video = item.getMessageType() == BufferItem.FrameType.VIDEO;
        // Frames of a track that is not being recorded are dropped before any boundary handling.
        if (video ? !mVideo : !mAudio) {
            return;
        }
        // A file begins at a video key frame, or at any frame when there is no video.
        final boolean boundary = !mVideo || (video && item.isKeyFrame());
        // A pending split is taken only at a boundary: the old file closes with its report and the
        // new one reports STARTED. With video recorded, every file therefore begins at a key
        // frame.
        if (boundary) {
            final Output next;
            synchronized (this) {
                next = mNext;
                mNext = null;
            }
            if (next != null) {
                close(mOutput, true);
                mOutput = next;
                notifyState(Streamer.RecordState.STARTED, next);
            }
        }
        final Output output = mOutput;
        // A failed file takes nothing more. A file that hasn't started is started only at a
        // boundary, and only once startMuxer finds the formats; until then frames are dropped,
        // including audio that arrives ahead of the first key frame.
        if (output.failed || (!output.started && !(boundary && startMuxer(output, item.getTimestamp())))) {
            return;
        }
        // Audio that was captured before the first video frame of the file stays out.
        if (item.getTimestamp() < output.firstTimestampUs) {
            return;
        }
        final byte[] data = item.getData();
        // Each item is a whole sample: offset 0, its full length, its timestamp in microseconds,
        // and the key-frame flag when set.
        mInfo.set(0, data.length, item.getTimestamp(), item.isKeyFrame() ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        try {
            // A failed write marks the file failed and reports FAILED at once; close will later
            // stop and release it without a second report.
            output.muxer.writeSampleData(video ? output.videoTrack : output.audioTrack, ByteBuffer.wrap(data), mInfo);
            output.frames++;
        } catch (Exception e) {
            Log.e(TAG, "write failed: " + e);
            output.failed = true;
            notifyState(Streamer.RecordState.FAILED, output);
        }
    }

    /**
     * Returns false without marking a failure while a needed format is still unknown, so the next
     * boundary tries again. All tracks must be added before muxer.start. The video format comes
     * from mVideoBuffer and the audio format from mStreamBuffer; on success, timestampUs becomes
     * the file's floor.
     */
    private boolean startMuxer(Output output, long timestampUs) {
        final StreamBuffer.AudioFormatParams audio = mStreamBuffer.getAudioFormatParams();
        final StreamBuffer.VideoFormatParams video = mVideoBuffer.getVideoFormatParams();
        if ((mAudio && audio == null) || (mVideo && video == null)) {
            return false;
        }
        try {
            if (mVideo) {
                final MediaFormat format = MediaFormat.createVideoFormat(video.type, video.size.width, video.size.height);
                // HEVC takes VPS, SPS and PPS together in csd-0, while AVC takes the SPS in csd-0
                // and the PPS in csd-1.
                if (MediaFormat.MIMETYPE_VIDEO_HEVC.equals(video.type)) {
                    format.setByteBuffer("csd-0", annexB(video.vps_buf, video.sps_buf, video.pps_buf));
                } else {
                    format.setByteBuffer("csd-0", annexB(video.sps_buf));
                    format.setByteBuffer("csd-1", annexB(video.pps_buf));
                }
                output.videoTrack = output.muxer.addTrack(format);
            }
            if (mAudio) {
                final MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, audio.sampleRate, audio.channelCount);
                format.setByteBuffer("csd-0", ByteBuffer.wrap(audio.configBuf));
                output.audioTrack = output.muxer.addTrack(format);
            }
            output.muxer.start();
        } catch (Exception e) {
            Log.e(TAG, "can't start the muxer: " + e);
            output.failed = true;
            notifyState(Streamer.RecordState.FAILED, output);
            return false;
        }
        output.started = true;
        output.firstTimestampUs = timestampUs;
        return true;
    }

    /**
     * Prefixes each parameter set with the 00 00 00 01 start code and joins them; for example,
     * sets of 10 and 4 bytes give 22 bytes.
     */
    private static ByteBuffer annexB(byte[]... nals) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] nal : nals) {
            out.write(0);
            out.write(0);
            out.write(0);
            out.write(1);
            out.write(nal, 0, nal.length);
        }
        return ByteBuffer.wrap(out.toByteArray());
    }

    /**
     * Ends the file; report tells STOPPED (frames written) or FAILED (none) to the listener.
     */
    private void close(Output output, boolean report) {
        // A file counts as good only if its muxer started, no write failed and at least one sample
        // went in.
        boolean ok = output.started && !output.failed && output.frames > 0;
        try {
            // stop is skipped for a muxer that never started, but release and the descriptor close
            // always run.
            if (output.started) {
                output.muxer.stop();
            }
        } catch (Exception e) {
            Log.e(TAG, "stop failed: " + e);
            ok = false;
        }
        output.muxer.release();
        closeQuietly(output.fd);
        if (report && !output.failed) {
            notifyState(ok ? Streamer.RecordState.STOPPED : Streamer.RecordState.FAILED, output);
        }
    }

    private static void closeQuietly(ParcelFileDescriptor fd) {
        if (fd != null) {
            try {
                fd.close();
            } catch (IOException e) {
                Log.w(TAG, "close: " + e);
            }
        }
    }

    /**
     * Passes the state, the file's Uri and its save method to the listener through Streamer.post,
     * and logs the change.
     */
    private void notifyState(final Streamer.RecordState state, final Output output) {
        Log.d(TAG, state + " " + output.uri);
        Streamer.post(mListener, () ->
                mListener.onRecordStateChanged(state, output.uri, output.saveMethod));
    }
}
