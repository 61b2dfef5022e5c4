/*
 * Holds the name, JSON, metadata and stream mode, with the mode defaulting to audio and video;
 * toString leaves out the mode.
 */
package com.dorsara.libstream;

public class NdiConfig
{
    public String name;
    public String json;
    public String metadata;
    public Streamer.Mode mode = Streamer.Mode.AUDIO_VIDEO;

    @Override
    public String toString()
    {
        return "{name=" + name + ", json=" + json + ", metadata=" + metadata +"}";
    }
}
