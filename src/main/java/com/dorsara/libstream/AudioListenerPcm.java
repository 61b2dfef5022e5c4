package com.dorsara.libstream;

import java.util.Arrays;
import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.TimeUnit;

/**
 * Audio is pushed in through write and pulled out by read, with no AudioRecord involved.
 */
class AudioListenerPcm extends AudioListener
{
    private final Deque<byte[]> mAudioIn = new ConcurrentLinkedDeque<>();

    AudioListenerPcm(
            final StreamBuffer streamBuffer,
            final AudioEncoder audioEncoder,
            final Streamer.Listener listener,
            final Streamer.AudioCallback audioCallback)

    {
        super(streamBuffer, audioEncoder, listener, audioCallback);
    }

    @Override
    protected int read(final byte[] bytes) throws InterruptedException
    {
        final byte[] arr = mAudioIn.poll();
        // An empty queue sleeps 100 ms and returns 0 so the caller's loop does not spin. What a
        // chunk holds beyond bytes goes back to the head of the queue for the next read.
        if (arr != null) {
            final int length = Math.min(bytes.length, arr.length);
            if (length < arr.length) {
                mAudioIn.offerFirst(Arrays.copyOfRange(arr, length, arr.length));
            }
            System.arraycopy(arr, 0, bytes, 0, length);
            return length;
        } else {
            TimeUnit.MILLISECONDS.sleep(100);
            return 0;
        }
    }

    void write(final byte[] bytes)
    {
        // Copied so the caller can reuse its array.
        mAudioIn.add(Arrays.copyOf(bytes, bytes.length));
    }
}
