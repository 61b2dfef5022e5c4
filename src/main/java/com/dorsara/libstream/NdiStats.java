package com.dorsara.libstream;

/** NdiStats contains NDI frame count and length.
 */
public class NdiStats {
    /**
     * bytesSent includes the codec headers that are sent along with frames.
     */
    public long bytesSent;
    public long audioFramesSent;
    public long videoFramesSent;
}
