package com.dorsara.libsrtsender;

/**
 * Stand-in for the native RIST sender's statistics record (the native library can't be had
 * here). SrtSender.getRistStatsSenderPeer fills it; readers lock {@link #lock}.
 */
public class RistStatsSenderPeer {
    public final Object lock = new Object();
    public long sentPackets;
    public long sentBytes;
    /** packets that could not be sent */
    public long droppedPackets;
    /** bits per second since the previous reading */
    public long bandwidth;
}
