/*
 * Streams encoded audio and video frames from a shared StreamBuffer to one SRT or RIST peer
 * through the native SrtSender, on a dedicated thread. start() spawns that thread, which builds
 * codec headers, registers and connects, sends PAT/PMT, and then loops. In the loop it pulls
 * buffer items in message-index order, rebases their timestamps, sends them, repeats PAT/PMT
 * roughly every 100 ms and polls statistics roughly every 500 ms. The thread and release() share
 * the volatile mState, and the synchronized close methods make sure DISCONNECTED is reported once
 * whichever side closes first.
 */
package com.dorsara.libstream;

import android.media.MediaFormat;

import com.dorsara.libsrtsender.CBytePerfMon;
import com.dorsara.libsrtsender.RistStatsSenderPeer;
import com.dorsara.libsrtsender.SrtSender;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

class SrtConnection extends Connection {
    private static final String TAG = "SrtConnection";
    /**
     * ACTIVE from construction until the first close or closeUnregistered call; once CLOSED it
     * never returns to ACTIVE.
     */
    private enum SrtState { ACTIVE, CLOSED }

    private final int connectionId;
    private final ConnectionManager mConnectionManager;
    private final SrtConfig mSrtConfig;
    private final RistConfig mRistConfig;

    /**
     * First item's timestamp; zero means not yet set, and every later timestamp is sent relative
     * to it.
     */
    private long mInitialTimestamp;
    /**
     * Index requested from the buffer next; it advances past whatever index the returned item
     * carries.
     */
    private long mMessageIndex;

    private Thread mSenderThread;
    private BufferItem mCurrentItem;
    /**
     * Volatile because release() on another thread writes it while the sender loop polls it.
     */
    private volatile SrtState mState;

    /**
     * The stats objects are filled in place by the sender and read by getSrtStats/getRistStats
     * callers; access is guarded by each object's own lock.
     */
    private final CBytePerfMon mSrtStats = new CBytePerfMon();
    private final RistStatsSenderPeer mRistStats = new RistStatsSenderPeer();

    private long mStatTimeNs;
    private static final int STAT_INTERVAL_MS = 500;

    private long mPatPmtTimeNs;
    private static final int PAT_PMT_INTERVAL_MS = 100;

    /**
     * Control-flow signal only; the failure reason is read from connectError in the thread's
     * finally block.
     */
    private static class SrtError extends Exception {}
    private static final byte[] ACCESS_DELIMITER_NALU = new byte[]{ 0, 0, 0, 1, 9, (byte)240, 0, 0, 0, 1 };
    /**
     * Annex B start code, placed after each parameter set and SEI so that the next NAL unit begins
     * cleanly.
     */
    private static final byte[] ANNEX_B_DELIMITER = new byte[] {0,0,0,1};

    SrtConnection(int id, ConnectionManager connectionManager, SrtConfig srtParams, RistConfig ristParams) {
        mState = SrtState.ACTIVE;
        connectionId = id;
        mConnectionManager = connectionManager;
        mSrtConfig = srtParams;
        mRistConfig = ristParams;
    }

    /**
     * Interrupt wakes the sender from sleep(1) or ends its loop check; join waits for its finally
     * block to close and unregister. If the caller is interrupted while joining, its interrupt
     * flag is restored and the field is still cleared.
     */
    private void stopSenderThread() {
        if(mSenderThread!=null) {
            try {
                mSenderThread.interrupt();
                mSenderThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                mSenderThread = null;
            }
        }
    }

    /**
     * Idempotent while a thread exists: a second call returns without starting another sender.
     */
    void start() {
        if(mSenderThread!=null) return;
        mSenderThread = new Thread() {
            @Override
            public void run() {
                // One-element out-parameter the native sender writes an error code into; its final
                // value chooses the DISCONNECTED status.
                int []connectError = new int[] { 0 };
                notifyOnStateChange(Streamer.ConnectionState.INITIALIZED, Streamer.Status.SUCCESS);
                StreamBuffer buffer = mConnectionManager.getStreamBuffer();
                SrtSender sender = mConnectionManager.getSrtSender();
                // Fails before register, so nothing is unregistered or closed in the sender.
                if (buffer == null || sender == null || (mSrtConfig == null && mRistConfig == null)) {
                    closeUnregistered();
                    return;
                }
                // Header lengths passed to sendPatPmt and sendVideoFrame stay 0 for a stream that
                // is absent from the mode; vHeaderLen 27 is also used below to tell AVC from HEVC.
                int vHeaderLen = 0;
                int aHeaderLen = 0;
                int audioObjectType = 2; // AAC LC by default
                int samplingFreqIndex = 0;
                int channelConfiguration = 0;
                byte[] videoHeader = new byte[0];
                // SRT config takes priority when both are set; the earlier null check guarantees
                // at least one exists here.
                final Streamer.Mode mode = (mSrtConfig!=null) ? mSrtConfig.mode : mRistConfig.mode;
                if (mode != Streamer.Mode.AUDIO_ONLY) {
                    StreamBuffer.VideoFormatParams videoFormatParams = buffer.getVideoFormatParams();
                    if (videoFormatParams == null) {
                        closeUnregistered();
                        return;
                    }

                    if (videoFormatParams.type.equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                        // access unit delimiter + SPS + start code + PPS + start code
                        byte [] startSps = Utils.concatenateByteArrays(videoFormatParams.sps_buf, ANNEX_B_DELIMITER);
                        byte [] startPps = Utils.concatenateByteArrays(videoFormatParams.pps_buf, ANNEX_B_DELIMITER);
                        byte [] configRecord = Utils.concatenateByteArrays(ACCESS_DELIMITER_NALU, startSps);
                        configRecord = Utils.concatenateByteArrays(configRecord, startPps);

                        videoHeader = configRecord;
                        vHeaderLen = 27;
                    }
                    else if (videoFormatParams.type.equals(MediaFormat.MIMETYPE_VIDEO_HEVC)) {
                        // start code + VPS + start code + SPS + start code + PPS + start code
                        byte [] startVps = Utils.concatenateByteArrays(videoFormatParams.vps_buf, ANNEX_B_DELIMITER);
                        byte [] startSps = Utils.concatenateByteArrays(videoFormatParams.sps_buf, ANNEX_B_DELIMITER);
                        byte [] startPps = Utils.concatenateByteArrays(videoFormatParams.pps_buf, ANNEX_B_DELIMITER);
                        byte [] configRecord = Utils.concatenateByteArrays(ANNEX_B_DELIMITER, startVps);
                        configRecord = Utils.concatenateByteArrays(configRecord, startSps);
                        configRecord = Utils.concatenateByteArrays(configRecord, startPps);

                        videoHeader = configRecord;
                        vHeaderLen = 36;
                    } else {
                        closeUnregistered();
                        return;
                    }
                }

                if (mode != Streamer.Mode.VIDEO_ONLY) {
                    StreamBuffer.AudioFormatParams audioFormatParams = buffer.getAudioFormatParams();
                    if (audioFormatParams == null) {
                        closeUnregistered();
                        return;
                    }

                    samplingFreqIndex = audioFormatParams.samplingFrequencyIndex;
                    channelConfiguration = audioFormatParams.channelCount;

                    audioObjectType = audioFormatParams.aacObjectType;

                    aHeaderLen = 15;
                }
                // From here on the sender is registered, so every exit path reaches the finally
                // block that closes and unregisters.
                try {
                    int result = -1;
                    if (mSrtConfig != null) {
                        // Encryption is requested only when the passphrase is 10 to 79 characters
                        // and pbkeylen is 16, 24 or 32; a stream id is passed only if it is 1 to
                        // 512 characters, otherwise null.
                        sender.register(connectionId, 1,
                                (mSrtConfig.passphrase != null) && (mSrtConfig.passphrase.length() >= 10) && (mSrtConfig.passphrase.length() <= 79) && ((mSrtConfig.pbkeylen == 16) || (mSrtConfig.pbkeylen == 24) || (mSrtConfig.pbkeylen == 32)),
                                mSrtConfig.passphrase,
                                mSrtConfig.pbkeylen, mSrtConfig.latency, mSrtConfig.maxbw, (mSrtConfig.streamid != null) && (mSrtConfig.streamid.length() > 0) && (mSrtConfig.streamid.length() <= 512) ? mSrtConfig.streamid : null,
                                mSrtConfig.retransmitalgo, mSrtConfig.idleTimeout);
                        result = sender.srtConnect(connectionId, mSrtConfig.connectMode, mSrtConfig.host, mSrtConfig.port, connectError);
                    } else if (mRistConfig != null) {
                        sender.ristRegister(connectionId, 1);
                        result = sender.ristConnect(connectionId, mRistConfig.uri, mRistConfig.profile.ordinal());
                    }
                    // A release() that ran during the blocking connect has already set CLOSED, so
                    // the thread abandons setup instead of reporting CONNECTED.
                    if (result == -1 || mState == SrtState.CLOSED) {
                        throw new SrtError();
                    }
                    notifyOnStateChange(Streamer.ConnectionState.CONNECTED, Streamer.Status.SUCCESS);
                    result = sender.sendPatPmt(connectionId, vHeaderLen, aHeaderLen, connectError);
                    if (result == -1 || mState == SrtState.CLOSED) {
                        throw new SrtError();
                    }
                    mPatPmtTimeNs = System.nanoTime();
                    mStatTimeNs = System.nanoTime();
                    notifyOnStateChange(Streamer.ConnectionState.SETUP, Streamer.Status.SUCCESS);
                    // Runs until interrupted or until any send or stats call returns -1.
                    while (!isInterrupted()) {
                        if (mState == SrtState.CLOSED) {
                            continue;
                        }
                        long curTimeNs = System.nanoTime();
                        // Repeats PAT/PMT once more than 100 ms have passed since the last send,
                        // measured on the monotonic nanoTime clock.
                        if (TimeUnit.NANOSECONDS.toMillis(curTimeNs - mPatPmtTimeNs) > PAT_PMT_INTERVAL_MS) {
                            result = sender.sendPatPmt(connectionId, vHeaderLen, aHeaderLen, connectError);
                            if (result == -1) {
                                throw new SrtError();
                            }
                            mPatPmtTimeNs = curTimeNs;
                        }
                        // A null item means nothing new is buffered yet; the one-millisecond sleep
                        // also lets an interrupt end the loop through InterruptedException.
                        mCurrentItem = buffer.getItem(mMessageIndex);
                        if (mCurrentItem == null) {
                            sleep(1);
                            continue;
                        }
                        // Resumes after the returned item's own index, so an item with index 9
                        // makes the next request 10 even if 7 was asked for.
                        mMessageIndex = mCurrentItem.getMessageIndex() + 1;

                        BufferItem.FrameType frameType = mCurrentItem.getMessageType();

                        if (mInitialTimestamp == 0) {
                            // on first message set initial timestamp
                            mInitialTimestamp = mCurrentItem.getTimestamp();
                            notifyOnStateChange(Streamer.ConnectionState.RECORD, Streamer.Status.SUCCESS);
                        }

                        // Example: first item at 5000 and this item at 5400 gives 400; items older
                        // than the first one yield negative values and are skipped.
                        long timestamp = mCurrentItem.getTimestamp() - mInitialTimestamp;

                        if (timestamp<0) {
                            continue;
                        }
                        // Frames whose type the mode excludes are read and skipped without being
                        // sent.
                        if ((frameType == BufferItem.FrameType.AUDIO) && (mode != Streamer.Mode.VIDEO_ONLY)) {
                            if (mState == SrtState.CLOSED) {
                                continue;
                            }
                            result = sender.sendAacFrame(connectionId, audioObjectType, samplingFreqIndex, channelConfiguration, timestamp, 1000000, mCurrentItem.getData(), mode == Streamer.Mode.AUDIO_ONLY, connectError);
                            if (result == -1) {
                                throw new SrtError();
                            }
                        } else if ((frameType == BufferItem.FrameType.VIDEO) && (mode != Streamer.Mode.AUDIO_ONLY)) {
                            if (mState == SrtState.CLOSED) {
                                continue;
                            }
                            // Prefix chosen for the frame: a built SEI record when the item
                            // carries SEI data, falling back to videoHeader or a bare delimiter.
                            byte[] sei = new byte[0];
                            if (mCurrentItem.hasSei()) {
                                byte[] seiData = mCurrentItem.getSeiData();
                                if (seiData != null) {
                                    sei = fillVideoHeaderSei(seiData, mCurrentItem.isKeyFrame(), buffer.getVideoFormatParams());
                                }
                                // fillVideoHeaderSei returns null only for a type that is neither
                                // AVC nor HEVC; the fallback then picks a prefix by codec, using
                                // vHeaderLen.
                                if (sei == null) {
                                    if (mCurrentItem.isKeyFrame()) {
                                        sei = videoHeader;
                                    } else {
                                        if (vHeaderLen == 27) {
                                            sei = ACCESS_DELIMITER_NALU;
                                        } else {
                                            sei = ANNEX_B_DELIMITER;
                                        }
                                    }
                                }
                            }
                            // Items without SEI, including non-key frames, get the full
                            // parameter-set header as their prefix.
                            if ((sei == null) || (sei.length == 0)) {
                                sei = videoHeader;
                            }
                            result = sender.sendVideoFrame(connectionId, vHeaderLen, sei, timestamp, 1000000, mCurrentItem.getData(), mCurrentItem.isKeyFrame(), connectError);
                            if (result == -1) {
                                throw new SrtError();
                            }
                        }
                        // May throw SrtError, so a failed stats query also ends streaming.
                        updateStatistics(sender);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                catch (SrtError e) {
                    // failure reason is taken from connectError below
                }
                finally {
                    Streamer.Status status;
                    // Codes 1 map to AUTH_FAIL, 2 and 3 to CONN_FAIL, and 0 or any other value to
                    // UNKNOWN_FAIL; if release() already closed, this status is never reported.
                    switch (connectError[0]) {
                        case 0:
                        default:
                            status = Streamer.Status.UNKNOWN_FAIL;
                            break;
                        case 1:
                            status = Streamer.Status.AUTH_FAIL;
                            break;
                        case 2:
                        case 3:
                            status = Streamer.Status.CONN_FAIL;
                            break;
                    }
                    // Close goes first so that srtClose and the DISCONNECTED notice happen before
                    // the connection id is unregistered.
                    close(status);
                    sender.unregister(connectionId);
                }
            }
        };
        mSenderThread.start();
    }

    /**
     * Builds the Annex B prefix for a frame carrying SEI, adding parameter sets for key frames.
     * AVC example: SPS 20, PPS 4, SEI 10 bytes on a key frame allocates 20+4+8+10+10+4 = 56 bytes,
     * or 10+10+4 = 24 bytes otherwise.
     */
    private byte[]  fillVideoHeaderSei(byte[] seiData, boolean makeConfigRecord, StreamBuffer.VideoFormatParams videoFormatParams) {
        if(videoFormatParams.type.equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
            int bufferSize = (makeConfigRecord ? videoFormatParams.sps_buf.length + videoFormatParams.pps_buf.length + 2 * ANNEX_B_DELIMITER.length : 0 ) + seiData.length + ACCESS_DELIMITER_NALU.length + ANNEX_B_DELIMITER.length;
            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            buffer.put(ACCESS_DELIMITER_NALU);
            if (makeConfigRecord) {
                buffer.put(videoFormatParams.sps_buf);
                buffer.put(ANNEX_B_DELIMITER);
                buffer.put(videoFormatParams.pps_buf);
                buffer.put(ANNEX_B_DELIMITER);
            }
            buffer.put(seiData);
            buffer.put(ANNEX_B_DELIMITER);
            // The buffer is allocated to the exact size, so the whole backing array is the result.
            return buffer.array();
        }
        else if(videoFormatParams.type.equals(MediaFormat.MIMETYPE_VIDEO_HEVC)) {
            // HEVC example: VPS 24, SPS 40, PPS 8, SEI 10 bytes on a key frame gives
            // 24+40+8+12+10+8 = 102 bytes; without parameter sets it gives 10+8 = 18.
            int bufferSize = (makeConfigRecord ? videoFormatParams.vps_buf.length + videoFormatParams.sps_buf.length + videoFormatParams.pps_buf.length + 3 * ANNEX_B_DELIMITER.length : 0 ) + seiData.length + 2 * ANNEX_B_DELIMITER.length;
            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            buffer.put(ANNEX_B_DELIMITER);
            if (makeConfigRecord) {
                buffer.put(videoFormatParams.vps_buf);
                buffer.put(ANNEX_B_DELIMITER);
                buffer.put(videoFormatParams.sps_buf);
                buffer.put(ANNEX_B_DELIMITER);
                buffer.put(videoFormatParams.pps_buf);
                buffer.put(ANNEX_B_DELIMITER);
            }
            buffer.put(seiData);
            buffer.put(ANNEX_B_DELIMITER);
            return buffer.array();
        }
        return null;
    }

    /**
     * Does nothing when no manager was supplied.
     */
    private void notifyOnStateChange(Streamer.ConnectionState connectionState, Streamer.Status status) {
        if(mConnectionManager!=null) {
            mConnectionManager.notifyOnStateChange(connectionId, connectionState, status);
        }
    }

    /**
     * Ends the connection before the sender registered it, so without srtClose; like close, it
     * reports DISCONNECTED once.
     */
    private synchronized void closeUnregistered() {
        if(mState != SrtState.CLOSED) {
            mState = SrtState.CLOSED;
            notifyOnStateChange(Streamer.ConnectionState.DISCONNECTED, Streamer.Status.UNKNOWN_FAIL);
        }
    }

    /**
     * Synchronized with closeUnregistered so that only the first caller flips the state, closes
     * the native socket and reports DISCONNECTED with its status.
     */
    private synchronized void close(Streamer.Status status) {
        if(mState != SrtState.CLOSED) {
            mState = SrtState.CLOSED;
            SrtSender sender = mConnectionManager.getSrtSender();
            if(sender!=null) {
                sender.srtClose(connectionId);
            }
            notifyOnStateChange(Streamer.ConnectionState.DISCONNECTED, status);
        }
    }

    @Override
    void release() {
        close(Streamer.Status.SUCCESS);
        stopSenderThread();
    }

    /**
     * Throttled to one native query per 500 ms; mStatTimeNs moves forward only after a successful
     * query, so a failure is thrown rather than retried.
     */
    private void updateStatistics(SrtSender sender) throws SrtError {
        long curTime = System.nanoTime();
        if (TimeUnit.NANOSECONDS.toMillis(curTime - mStatTimeNs) > STAT_INTERVAL_MS) {
            int result = -1;
            if (mSrtConfig != null) {
                // Holding the object's lock while the native call fills it keeps readers from
                // seeing a half-updated snapshot.
                synchronized (mSrtStats.lock) {
                    result = sender.getSrtStats(connectionId, mSrtStats);
                }
            } else if (mRistConfig != null) {
                synchronized (mRistStats.lock) {
                    result = sender.getRistStatsSenderPeer(connectionId, mRistStats);
                }
            }
            if (result == -1) {
                throw new SrtError();
            }
            mStatTimeNs = curTime;
        }
    }

    @Override
    CBytePerfMon getSrtStats() {
        if (mSrtConfig == null) {
            return super.getSrtStats();
        }
        return mSrtStats;
    }

    @Override
    RistStatsSenderPeer getRistStats() {
        if (mRistConfig == null) {
            return super.getRistStats();
        }
        return mRistStats;
    }
}
