package com.dorsara.libstream;

/**
 * One encoded frame in the stream buffer. The buffer sets the message index and the frame id when
 * the item is put.
 */
public class BufferItem {
    public enum FrameType {
        AUDIO, VIDEO
    }

    private final FrameType mType;
    private final long mTimestamp;
    private final byte[] mData;
    private final boolean mKeyFrame;
    private byte[] mSeiData;
    private long mMessageIndex;
    private long mFrameId;

    /**
     * @param timestamp presentation time in microseconds
     * @param data raw AAC frame, or the video access unit in Annex B form, starting with a start
     *             code (as the encoder gives it); parameter sets go in the VideoFormatParams
     */
    public BufferItem(FrameType type, long timestamp, byte[] data, boolean keyFrame) {
        mType = type;
        mTimestamp = timestamp;
        mData = data;
        mKeyFrame = keyFrame;
    }

    public FrameType getMessageType() {
        return mType;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public byte[] getData() {
        return mData;
    }

    public boolean isKeyFrame() {
        return mKeyFrame;
    }

    /** SEI NAL unit (no start code) that goes with this video frame. */
    public void setSeiData(byte[] seiData) {
        mSeiData = seiData;
    }

    public boolean hasSei() {
        return mSeiData != null;
    }

    public byte[] getSeiData() {
        return mSeiData;
    }

    public long getMessageIndex() {
        return mMessageIndex;
    }

    /** Consecutive per frame type, starting at 1. */
    public long getFrameId() {
        return mFrameId;
    }

    void setIndexes(long messageIndex, long frameId) {
        mMessageIndex = messageIndex;
        mFrameId = frameId;
    }
}
