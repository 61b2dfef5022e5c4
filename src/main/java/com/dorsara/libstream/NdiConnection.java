/*
 * Streams encoded audio and video from the connection manager's stream buffer to an NDI sender on
 * a background thread, and reports each stage as a connection state change. start() spawns the
 * sender thread, which checks the config and buffers, builds codec parameters from the buffer's
 * formats, creates the NDI send under the connection id, and then polls buffer items by message
 * index and forwards each one. A second thread runs between create and destroy: it polls the
 * sender for metadata every 50 ms and posts it to the listener's handler. After each forwarded
 * item, one item from an optional preview buffer is sent as a separate low-bandwidth video stream.
 * release() interrupts the sender thread, and that thread's finally block stops metadata polling,
 * destroys the send and reports DISCONNECTED.
 */
package com.dorsara.libstream;

import android.os.Handler;
import android.text.TextUtils;

import com.dorsara.libndisender.NdiSender;

class NdiConnection extends Connection {
    private static final String TAG = "NdiConnection";

    /**
     * Annex B start code placed in front of each parameter set, so the header and the frame data
     * form one start-code-delimited stream.
     */
    private static final byte[] ANNEX_B_DELIMITER = {0, 0, 0, 1};

    /**
     * Passed to every NdiSender call and every state notification, so the sender and the manager
     * can tell this connection's traffic apart.
     */
    private final int mConnectionId;
    private final ConnectionManager mConnectionManager;
    private final NdiConfig mNdiConfig;
    /**
     * Not final because the sender thread's cleanup sets it to null; the metadata thread and its
     * posted tasks check for null before each use.
     */
    private Streamer.Listener mListener;

    // counters
    private long mBytesSent;
    /**
     * Written only by the sender thread and read by getNdiStats from the caller's thread.
     */
    private long mAudioFramesSent;
    private long mVideoFramesSent;

    /**
     * Index of the next item to request from the stream buffer. Each item found moves it to that
     * item's own index plus one, so any indices the buffer no longer holds are stepped over.
     */
    private long mMessageIndex;
    /**
     * Zero means no item has been read yet; the first item's timestamp is stored here and marks
     * the RECORD transition.
     */
    private long mInitialTimestamp;
    /**
     * Same role as mMessageIndex, but for the preview buffer.
     */
    private long mPreviewIndex;
    private BufferItem mCurrentItem;
    private Thread mSendCaptureThread;
    private Thread mSenderThread;
    /**
     * Preview video parameters, built lazily once the preview buffer reports its video format,
     * then reused for all later preview frames.
     */
    private VideoParams lowQ;

    NdiConnection(int connectionId, ConnectionManager connectionManager, NdiConfig config, Streamer.Listener listener) {
        mConnectionId = connectionId;
        mConnectionManager = connectionManager;
        mNdiConfig = config;
        mListener = listener;
    }

    private static class AudioParams {
        byte[] header;
        int sampleRate;
        int channelCount;

        AudioParams(StreamBuffer.AudioFormatParams config) {
            header = config.configBuf;
            sampleRate = config.sampleRate;
            channelCount = config.channelCount;
        }
    }

    private static class VideoParams {
        int type;
        byte[] header;

        int xres;
        int yres;
        int frameRateN;
        float aspectRatio;


        VideoParams(StreamBuffer.VideoFormatParams config) {
            // Builds start code + SPS + start code + PPS; for HEVC this whole block is then
            // prefixed with start code + VPS below.
            header = Utils.concatenateByteArrays(ANNEX_B_DELIMITER, config.sps_buf);
            header = Utils.concatenateByteArrays(header, ANNEX_B_DELIMITER);
            header = Utils.concatenateByteArrays(header, config.pps_buf);

            // Any type other than AVC takes the HEVC path and needs vps_buf.
            if ("video/avc".equals(config.type)) {
                type = 27;
            } else {
                // HEVC: VPS goes in front of SPS/PPS
                header = Utils.concatenateByteArrays(Utils.concatenateByteArrays(ANNEX_B_DELIMITER, config.vps_buf), header);
                type = 36;
            }
            xres = config.size.width;
            yres = config.size.height;
            // Numerator of the frame rate; with the denominator 1001 passed on send, 30 fps gives
            // 30000/1001, about 29.97.
            frameRateN = config.fps * 1000;
            aspectRatio = (float) config.size.getRatio();
        }
    }

    void start() {
        // A second start() while a sender thread exists does nothing; after release() clears the
        // field, a new thread can be started.
        if (mSenderThread != null) {
            return;
        }

        mSenderThread = new Thread() {
            @Override
            public void run() {
                notifyOnStateChange(Streamer.ConnectionState.INITIALIZED, Streamer.Status.SUCCESS);

                // Early failures before sendCreate return without entering the try block, so no
                // destroy is issued for a send that was never created.
                if (null == mNdiConfig || TextUtils.isEmpty(mNdiConfig.name)) {
                    notifyOnStateChange(Streamer.ConnectionState.DISCONNECTED, Streamer.Status.UNKNOWN_FAIL);
                    return;
                }

                final StreamBuffer streamBuffer = mConnectionManager.getStreamBuffer();
                StreamBuffer previewBuffer = mConnectionManager.getNdiPreviewBuffer();
                final NdiSender ndiSender = mConnectionManager.getNdiSender();

                if (null == streamBuffer || null == ndiSender) {
                    notifyOnStateChange(Streamer.ConnectionState.DISCONNECTED, Streamer.Status.UNKNOWN_FAIL);
                    return;
                }

                AudioParams audioConfig = null;
                VideoParams videoConfig = null;

                final Streamer.Mode mode = mNdiConfig.mode;
                // Video parameters are needed unless the mode is audio-only, and audio parameters
                // unless it is video-only; a format that the buffer does not report yet ends the
                // attempt as a failure.
                if (mode != Streamer.Mode.AUDIO_ONLY) {
                    StreamBuffer.VideoFormatParams videoFormatParams = streamBuffer.getVideoFormatParams();
                    if (null == videoFormatParams) {
                        /* no video format available yet, we fail here */
                        notifyOnStateChange(Streamer.ConnectionState.DISCONNECTED, Streamer.Status.UNKNOWN_FAIL);
                        return;
                    }
                    videoConfig = new VideoParams(videoFormatParams);
                }

                if (mode != Streamer.Mode.VIDEO_ONLY) {
                    StreamBuffer.AudioFormatParams audioFormatParams = streamBuffer.getAudioFormatParams();
                    if (null == audioFormatParams) {
                        /* no audio format available yet, we fail here */
                        notifyOnStateChange(Streamer.ConnectionState.DISCONNECTED, Streamer.Status.UNKNOWN_FAIL);
                        return;
                    }
                    audioConfig = new AudioParams(audioFormatParams);
                }

                Streamer.Status status = Streamer.Status.SUCCESS;
                try {
                    if (!ndiSender.sendCreate(mConnectionId, mNdiConfig.name, mNdiConfig.json, mNdiConfig.metadata)) {
                        throw new NdiError();
                    }

                    notifyOnStateChange(Streamer.ConnectionState.CONNECTED, Streamer.Status.SUCCESS);

                    startRequestingMetadata(ndiSender);

                    notifyOnStateChange(Streamer.ConnectionState.SETUP, Streamer.Status.SUCCESS);
                    // One-element array so sendVideoFrame can write back whether the frame was
                    // discarded.
                    boolean[] bDiscardFrame = new boolean[]{false};

                    // Makes KEY_FRAME_REQUIRED fire at most once per key-frame interval: after it
                    // is reported, it is not reported again until the next key frame resets this
                    // flag.
                    boolean firstKeyFrameCheck = true;

                    while (!isInterrupted()) {
                        mCurrentItem = streamBuffer.getItem(mMessageIndex);
                        if (null != mCurrentItem) {
                            mMessageIndex = mCurrentItem.getMessageIndex() + 1;

                            final BufferItem.FrameType itemType = mCurrentItem.getMessageType();

                            if (0 == mInitialTimestamp) {
                                mInitialTimestamp = mCurrentItem.getTimestamp();
                                notifyOnStateChange(Streamer.ConnectionState.RECORD, Streamer.Status.SUCCESS);
                            }

                            final long timeStampDiff = mCurrentItem.getTimestamp() - mInitialTimestamp;
                            // Items stamped before the first item are dropped; continue also skips
                            // the preview send for this pass.
                            if (timeStampDiff < 0) {
                                // Skip old frame
                                continue;
                            }

                            // Each timestamp is scaled by 10 before sending; for example, 33333
                            // becomes 333330.
                            final long timeStampInHz = mCurrentItem.getTimestamp() * 10L;
                            byte[] frameBuffer = mCurrentItem.getData();

                            switch (itemType) {
                                case AUDIO:
                                    if (mode != Streamer.Mode.VIDEO_ONLY) {
                                        // Every audio frame carries the codec config header; the
                                        // byte count below adds the header length to the payload
                                        // length.
                                        if (!ndiSender.sendAudioFrame(mConnectionId, audioConfig.header, timeStampInHz, frameBuffer, audioConfig.sampleRate, audioConfig.channelCount, 1024)) {
                                            throw new NdiError();
                                        }
                                        mAudioFramesSent++;
                                        mBytesSent += (audioConfig.header.length + mCurrentItem.getData().length);
                                    }
                                    break;
                                case VIDEO:
                                    if (mode != Streamer.Mode.AUDIO_ONLY) {
                                        final boolean bKeyFrame = mCurrentItem.isKeyFrame();
                                        // Key frames get the parameter-set header prepended to the
                                        // data, so each key frame can be decoded on its own. The
                                        // header is also passed as a separate argument, which is
                                        // why key frames add twice the header length to
                                        // mBytesSent.
                                        if (!ndiSender.sendVideoFrame(mConnectionId, videoConfig.type, videoConfig.header, timeStampInHz, bKeyFrame ? Utils.concatenateByteArrays(videoConfig.header, frameBuffer) : frameBuffer,
                                                bKeyFrame, videoConfig.xres, videoConfig.yres, videoConfig.frameRateN, 1001, videoConfig.aspectRatio, false, bDiscardFrame)) {
                                            throw new NdiError();
                                        }

                                        if (bKeyFrame) {
                                            firstKeyFrameCheck = true;
                                        }

                                        // The check runs after the send, so a key frame that was
                                        // itself discarded is also reported.
                                        if (firstKeyFrameCheck && bDiscardFrame[0]) {
                                            notifyOnStateChange(Streamer.ConnectionState.KEY_FRAME_REQUIRED, Streamer.Status.SUCCESS);
                                            firstKeyFrameCheck = false;
                                        }
                                        mVideoFramesSent++;
                                        if (bKeyFrame) {
                                            mBytesSent += 2 * videoConfig.header.length;
                                        }
                                        mBytesSent += mCurrentItem.getData().length;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        else {
                            // With no new item, the loop waits 1 ms and polls again. An interrupt
                            // during this sleep ends the loop through the InterruptedException
                            // handler, which ends with status SUCCESS.
                            sleep(1);
                            continue;
                        }
                        // Runs only after an item has been handled, so preview frames are paced by
                        // main-stream traffic, one preview item per pass.
                        maybeSendLowestBandwidthVideo(ndiSender, previewBuffer);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (NdiError e) {
                    status = Streamer.Status.UNKNOWN_FAIL;
                } finally {
                    stopRequestingMetadata();
                    mListener = null;
                    ndiSender.sendDestroy(mConnectionId);
                    notifyOnStateChange(Streamer.ConnectionState.DISCONNECTED, status);
                }
            }
        };
        mSenderThread.start();
    }

    private static class NdiError extends Exception {
    }

    private void startRequestingMetadata(NdiSender sender) {
        mSendCaptureThread = new Thread() {
            @Override
            public void run() {
                try {
                    while (!isInterrupted()) {
                        // Returns null when there is nothing to deliver; the loop then just sleeps
                        // 50 ms.
                        String metadata = sender.sendCapture(mConnectionId);
                        if (null != metadata && mListener != null) {
                            Handler handler = mListener.getHandler();
                            if (handler != null) {
                                handler.post(() -> {
                                    // mListener is checked again inside the task because the
                                    // sender thread may clear it between posting and running.
                                    if (null != mListener) {
                                        mListener.onMetadataReceived(mConnectionId, metadata);
                                    }
                                });
                            }
                        }
                        sleep(50);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        };
        mSendCaptureThread.start();
    }

    private void stopRequestingMetadata() {
        if (null != mSendCaptureThread) {
            try {
                mSendCaptureThread.interrupt();
                // join waits until the capture loop has exited, so its last sendCapture has
                // returned. A normal stop leaves this thread interrupted, which would make join
                // throw at once: the flag is cleared for the wait and set again after it.
                boolean interrupted = Thread.interrupted();
                mSendCaptureThread.join();
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                // Cleared even if join was interrupted, so a later call does nothing.
                mSendCaptureThread = null;
            }
        }
    }

    private void maybeSendLowestBandwidthVideo(NdiSender ndiSender, StreamBuffer previewBuffer) throws NdiError {
        if (previewBuffer == null) return;
        if (lowQ == null) {
            StreamBuffer.VideoFormatParams videoFormatParams = previewBuffer.getVideoFormatParams();
            if (videoFormatParams != null) lowQ = new VideoParams(videoFormatParams);
        }
        if (lowQ == null) return;

        // Reads at most one preview item per call. Items that are not video still advance the
        // index and are dropped.
        BufferItem previewItem = previewBuffer.getItem(mPreviewIndex);
        if (null != previewItem) {
            mPreviewIndex = previewItem.getMessageIndex() + 1;
            if (previewItem.getMessageType() == BufferItem.FrameType.VIDEO) {
                final boolean bKeyFrame = previewItem.isKeyFrame();
                final long timeStampInHz = previewItem.getTimestamp() * 10L;
                byte[] frameBuffer = previewItem.getData();

                // Same packing as the main video path, but the boolean argument is true and no
                // discard flag is requested. A failed send throws NdiError and ends the main
                // sender loop like a main-stream failure.
                if (!ndiSender.sendVideoFrame(mConnectionId, lowQ.type, lowQ.header, timeStampInHz, bKeyFrame ? Utils.concatenateByteArrays(lowQ.header, frameBuffer) : frameBuffer,
                        bKeyFrame, lowQ.xres, lowQ.yres, lowQ.frameRateN, 1001, lowQ.aspectRatio, true, null)) {
                    throw new NdiError();
                }
            }
        }
    }

    private void notifyOnStateChange(Streamer.ConnectionState state, Streamer.Status status) {
        if (null != mConnectionManager) {
            mConnectionManager.notifyOnStateChange(mConnectionId, state, status);
        }
    }

    @Override
    void release() {
        if (null != mSenderThread) {
            // Does not wait for the thread to finish; cleanup and the DISCONNECTED report happen
            // in the thread's finally block.
            mSenderThread.interrupt();
            mSenderThread = null;
        }
    }

    @Override
        /** returns NDI statistics
         * @return bytes and frames sent
         */
    NdiStats getNdiStats() {
        // Copies the counters into a new object, so the caller gets values as of this call while
        // the sender thread keeps counting.
        NdiStats stats = new NdiStats();
        stats.bytesSent = mBytesSent;
        stats.audioFramesSent = mAudioFramesSent;
        stats.videoFramesSent = mVideoFramesSent;
        return stats;
    }

}
