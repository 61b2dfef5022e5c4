/*
 * Plain settings object whose defaults are AVC at 1280x720, 30 fps, 2 Mbit/s with a key frame
 * every 2 seconds; VideoEncoder copies these fields into its MediaFormat when it is constructed.
 */
package com.dorsara.libstream;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

/**
 * Settings of a video encoder.
 */
public class VideoConfig {
    public enum SeiDataType {
        NONE, TIME_INFO
    }

    public String type = MediaFormat.MIMETYPE_VIDEO_AVC;
    public Streamer.Size videoSize = new Streamer.Size(1280, 720);
    public float fps = 30;
    /** bits per second */
    public int bitRate = 2000000;
    /** MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_*, or -1 for the encoder's default */
    public int bitRateMode = -1;
    /** null for the encoder's default */
    public MediaCodecInfo.CodecProfileLevel profileLevel;
    /** seconds */
    public int keyFrameInterval = 2;
    /** use the system clock instead of the camera's timestamps */
    public boolean discardCameraTimestamp;
    /**
     * TIME_INFO makes VideoEncoder create a SeiGenerator; NONE leaves frames without SEI.
     */
    public SeiDataType seiData = SeiDataType.NONE;
}
