package com.dorsara.libndisender;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the native NDI sender library (the NDI SDK can't be had here). It keeps each
 * sender by connection id and counts the frames it is given; nothing goes on the network, so no
 * receiver can connect and send metadata, and sendCapture returns null. Until a stream has had a
 * key frame its other frames can't be decoded: they are reported as discarded.
 */
public class NdiSender {

    private static class Sender {
        final String name;
        long audioFrames;
        long videoFrames;
        long previewFrames;
        long bytes;
        boolean keyFrameSeen;
        boolean previewKeyFrameSeen;

        Sender(String name) {
            this.name = name;
        }
    }

    private final Map<Integer, Sender> mSenders = new ConcurrentHashMap<>();

    public boolean sendCreate(int id, String name, String json, String metadata) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        mSenders.put(id, new Sender(name));
        return true;
    }

    /** @return metadata a receiver sent, or null when there is none */
    public String sendCapture(int id) {
        return null;
    }

    public boolean sendAudioFrame(int id, byte[] config, long timestamp, byte[] frame, int sampleRate, int channels,
                                  int samples) {
        Sender s = mSenders.get(id);
        if (s == null) {
            return false;
        }
        synchronized (s) {
            s.audioFrames++;
            s.bytes += frame.length;
        }
        return true;
    }

    public boolean sendVideoFrame(int id, int type, byte[] header, long timestamp, byte[] frame, boolean keyFrame,
                                  int xres, int yres, int frameRateN, int frameRateD, float aspectRatio,
                                  boolean preview, boolean[] discarded) {
        Sender s = mSenders.get(id);
        if (s == null) {
            return false;
        }
        synchronized (s) {
            boolean decodable = keyFrame || (preview ? s.previewKeyFrameSeen : s.keyFrameSeen);
            if (preview) {
                s.previewKeyFrameSeen = decodable;
            } else {
                s.keyFrameSeen = decodable;
            }
            if (discarded != null) {
                discarded[0] = !decodable;
            }
            if (decodable) {
                if (preview) {
                    s.previewFrames++;
                } else {
                    s.videoFrames++;
                }
                s.bytes += frame.length;
            }
        }
        return true;
    }

    public void sendDestroy(int id) {
        mSenders.remove(id);
    }
}
