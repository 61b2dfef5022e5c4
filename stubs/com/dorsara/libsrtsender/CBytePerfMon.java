package com.dorsara.libsrtsender;

/**
 * Stand-in for the native SRT sender library's statistics record (the native library can't be
 * had here). SrtSender.getSrtStats fills it; readers lock {@link #lock}.
 */
public class CBytePerfMon {
    public final Object lock = new Object();
    /** milliseconds since the connection was opened */
    public long msTimeStamp;
    public long pktSentTotal;
    public long byteSentTotal;
    /** packets that could not be sent */
    public long pktSndDropTotal;
    /** send rate since the previous reading, in megabits per second */
    public double mbpsSendRate;
}
