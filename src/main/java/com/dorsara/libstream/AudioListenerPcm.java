package com.dorsara.libstream;

import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

/**
 * Audio is pushed in through write and pulled out by read, with no AudioRecord involved.
 */
class AudioListenerPcm extends AudioListener
{
    private final Queue<byte[]> mAudioIn = new ConcurrentLinkedQueue<>();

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
        // An empty queue sleeps 100 ms and returns 0 so the caller's loop does not spin. A chunk
        // longer than bytes is not returned, because poll has already removed it.
        if ((arr != null) && (bytes.length >= arr.length)) {
            System.arraycopy(arr, 0, bytes, 0, arr.length);
            return arr.length;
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
