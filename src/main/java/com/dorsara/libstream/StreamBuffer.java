/*
 * Buffers encoded frames between the producers that call putItem and the readers that poll
 * getItem. putItem either appends at once or sorts the item into a small delay list and releases
 * items from its front. append numbers each item, trims the oldest past the limit and records
 * video timestamps, which getFps turns into a rate. The format params are volatile hand-offs kept
 * outside the lock.
 */
package com.dorsara.libstream;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Bounded buffer of encoded frames shared by all connections. Each item gets a rising message
 * index; every connection reads from its own index, and getItem(index) gives the first item still
 * held at or after it, so a reader that fell behind skips the frames that were dropped. When
 * maxDelayedItems is above 0, items wait until audio and video can be put in timestamp order.
 */
public class StreamBuffer {

    public static class VideoFormatParams {
        /** "video/avc" or "video/hevc" */
        public String type;
        /** parameter sets without start code; vps_buf only for HEVC */
        public byte[] sps_buf;
        public byte[] pps_buf;
        public byte[] vps_buf;
        public Streamer.Size size;
        public int fps;
    }

    public static class AudioFormatParams {
        public int aacObjectType;
        public int samplingFrequencyIndex;
        public int channelCount;
        public int sampleRate;
        /** AudioSpecificConfig (the encoder's csd-0) */
        public byte[] configBuf;
    }

    private static final long FPS_WINDOW_US = 1000000;

    private final int mMaxItems;
    private int mMaxDelayedItems;
    private final ArrayDeque<BufferItem> mItems = new ArrayDeque<>();
    private final List<BufferItem> mDelayed = new ArrayList<>();
    private long mNextIndex;
    /**
     * Audio and video are counted separately, so each kind's frame ids start at 1.
     */
    private long mAudioFrameId;
    private long mVideoFrameId;
    private final ArrayDeque<Long> mVideoTimestamps = new ArrayDeque<>();

    private volatile VideoFormatParams mVideoFormatParams;
    private volatile AudioFormatParams mAudioFormatParams;

    public StreamBuffer(int maxItems) {
        // At least 1; past it the oldest items are dropped.
        mMaxItems = Math.max(1, maxItems);
    }

    public synchronized void setMaxDelayedItems(int maxDelayedItems) {
        mMaxDelayedItems = Math.max(0, maxDelayedItems);
    }

    public VideoFormatParams getVideoFormatParams() {
        return mVideoFormatParams;
    }

    public void setVideoFormatParams(VideoFormatParams params) {
        mVideoFormatParams = params;
    }

    public AudioFormatParams getAudioFormatParams() {
        return mAudioFormatParams;
    }

    public void setAudioFormatParams(AudioFormatParams params) {
        mAudioFormatParams = params;
    }

    public synchronized void putItem(BufferItem item) {
        if (mMaxDelayedItems == 0) {
            append(item);
            return;
        }
        int pos = mDelayed.size();
        // Walks back past items with later timestamps, so equal timestamps stay in arrival order;
        // with 10, 30 and 40 waiting, a new 20 goes after 10.
        while (pos > 0 && mDelayed.get(pos - 1).getTimestamp() > item.getTimestamp()) {
            pos--;
        }
        mDelayed.add(pos, item);
        // Each encoder's output rises, so once both kinds wait, the earliest one is final.
        while (!mDelayed.isEmpty() && (mDelayed.size() > mMaxDelayedItems || holdsBothTypes())) {
            append(mDelayed.remove(0));
        }
    }

    private boolean holdsBothTypes() {
        boolean audio = false, video = false;
        for (BufferItem i : mDelayed) {
            audio |= i.getMessageType() == BufferItem.FrameType.AUDIO;
            video |= i.getMessageType() == BufferItem.FrameType.VIDEO;
        }
        return audio && video;
    }

    private void append(BufferItem item) {
        long frameId = item.getMessageType() == BufferItem.FrameType.AUDIO ? ++mAudioFrameId : ++mVideoFrameId;
        item.setIndexes(mNextIndex++, frameId);
        mItems.addLast(item);
        // Dropping from the front only raises the first index getItem can return; readers behind
        // it skip ahead.
        while (mItems.size() > mMaxItems) {
            mItems.removeFirst();
        }
        if (item.getMessageType() == BufferItem.FrameType.VIDEO) {
            mVideoTimestamps.addLast(item.getTimestamp());
            // Keeps timestamps within one second of the newest but never fewer than two; at 30 fps
            // about 31 stay.
            while (mVideoTimestamps.size() > 2 && item.getTimestamp() - mVideoTimestamps.peekFirst() > FPS_WINDOW_US) {
                mVideoTimestamps.removeFirst();
            }
        }
    }

    /**
     * @return the first item whose message index is at least index, or null when there is none
     */
    public synchronized BufferItem getItem(long index) {
        // Null when the buffer is empty or index is past the newest item, so a reader that has
        // caught up waits.
        if (mItems.isEmpty() || mItems.peekLast().getMessageIndex() < index) {
            return null;
        }
        long first = mItems.peekFirst().getMessageIndex();
        if (index <= first) {
            return mItems.peekFirst();
        }
        // Indexes are consecutive, so the wanted item is index - first places in.
        Iterator<BufferItem> it = mItems.iterator();
        // With items 100 to 149 held and index 120, 20 are skipped and item 120 is returned.
        for (long skip = index - first; skip > 0; skip--) {
            it.next();
        }
        return it.next();
    }

    /**
     * Video frame rate measured over the last second of video items.
     */
    public synchronized float getFps() {
        if (mVideoTimestamps.size() < 2) {
            return 0;
        }
        long span = mVideoTimestamps.peekLast() - mVideoTimestamps.peekFirst();
        // 31 timestamps spread over exactly one second give 30 fps; all at one instant give 0.
        return span > 0 ? (mVideoTimestamps.size() - 1) * 1000000f / span : 0;
    }

    public synchronized void clear() {
        mItems.clear();
        // Indexes and frame ids are not reset, so they keep rising after a clear.
        mDelayed.clear();
        mVideoTimestamps.clear();
    }
}
