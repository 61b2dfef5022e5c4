/*
 * Plain public counters with no methods or locking; callers read and write the fields directly.
 */
package com.dorsara.libstream;

/** Counters of an RTMP or RTSP connection. */
public class TcpStats {
    public long bytesSent;
    public long bytesRecv;
    public long audioFramesSent;
    public long audioFramesSkipped;
    public long videoFramesSent;
    public long videoFramesSkipped;
}
