/*
 * Holds the audio capture and encoder settings, defaulting to AAC at 44.1 kHz stereo and 128
 * kbit/s from the camcorder source. AudioEncoder builds its format from these values when it is
 * constructed.
 */
package com.dorsara.libstream;

import android.media.MediaFormat;
import android.media.MediaRecorder;

/**
 * Settings of the audio capture and its AAC encoder.
 */
public class AudioConfig {
    public String type = MediaFormat.MIMETYPE_AUDIO_AAC;
    /** MediaRecorder.AudioSource value */
    public int audioSource = MediaRecorder.AudioSource.CAMCORDER;
    public int sampleRate = 44100;
    public int channelCount = 2;
    /** bits per second */
    public int bitRate = 128000;
    /** A MicrophoneDirection value, or -1 to leave the microphone's own. */
    public int microphoneDirection = -1;
}
