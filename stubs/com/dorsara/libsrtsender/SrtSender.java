package com.dorsara.libsrtsender;

import android.net.Uri;
import android.os.SystemClock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the native SRT/RIST sender library (libsrt, librist and their MPEG-TS muxer can't
 * be had here). It muxes the frames into MPEG-TS itself and sends them as plain UDP datagrams of
 * up to seven TS packets to host:port, without SRT or RIST framing, retransmission or encryption.
 * Each connection id has its own state. Every int result is -1 on failure, with an error code in
 * err[0]: 2 when the peer can't be resolved or reached, 3 when sending fails.
 */
public class SrtSender {
    private static final int ERR_CONNECT = 2;
    private static final int ERR_SEND = 3;
    private static final int TS_SIZE = 188;
    private static final int TS_PER_DATAGRAM = 7;
    private static final int PMT_PID = 0x1000;
    private static final int VIDEO_PID = 0x100;
    private static final int AUDIO_PID = 0x101;
    // PTS run this far (90 kHz) ahead of the PCR, so that a receiver has time to buffer.
    private static final long PTS_OFFSET = 63000;

    private static class Session {
        volatile DatagramSocket socket;
        volatile boolean closed;
        final int[] cc = new int[0x2000];
        final byte[] out = new byte[TS_SIZE * TS_PER_DATAGRAM];
        int outLen;
        long openedMs;
        long packets, bytes, dropped;
        long lastStatsMs, lastStatsBytes;
    }

    private final Map<Integer, Session> mSessions = new ConcurrentHashMap<>();

    /**
     * retransmitalgo, idleTimeout and type are ignored too, though libsrt has both a
     * retransmission algorithm option and a peer idle timeout option.
     */
    public int register(int id, int type, boolean encrypt, String passphrase, int pbkeylen, int latency, int maxbw,
                        String streamid, int retransmitalgo, int idleTimeout) {
        // latency, bandwidth, encryption and stream id are SRT's own; plain UDP has none of them
        mSessions.put(id, new Session());
        return 0;
    }

    public int ristRegister(int id, int type) {
        mSessions.put(id, new Session());
        return 0;
    }

    /**
     * connectMode 0 (caller) sends to host:port; 1 (listener) waits on port for a first datagram
     * and answers its sender; 2 (rendezvous) sends to host:port from the same local port.
     */
    public int srtConnect(int id, int connectMode, String host, int port, int[] err) {
        Session s = mSessions.get(id);
        if (s == null) {
            err[0] = ERR_CONNECT;
            return -1;
        }
        try {
            DatagramSocket socket;
            if (connectMode == 1) {
                socket = new DatagramSocket(port);
                s.socket = socket;
                if (s.closed) {
                    socket.close();
                }
                DatagramPacket first = new DatagramPacket(new byte[1500], 1500);
                socket.receive(first);
                socket.connect(first.getSocketAddress());
            } else {
                SocketAddress peer = new InetSocketAddress(InetAddress.getByName(host), port);
                socket = connectMode == 2 ? new DatagramSocket(port) : new DatagramSocket();
                s.socket = socket;
                // An SRT caller fails when no peer answers its handshake, but a UDP connect only
                // fixes the peer address, so this succeeds even with nobody listening.
                socket.connect(peer);
            }
            if (s.closed) {
                socket.close();
                err[0] = ERR_CONNECT;
                return -1;
            }
            s.openedMs = SystemClock.elapsedRealtime();
            s.lastStatsMs = s.openedMs;
            return 0;
        } catch (IOException | RuntimeException e) {
            err[0] = ERR_CONNECT;
            return -1;
        }
    }

    /** uri is rist://host:port */
    public int ristConnect(int id, String uri, int profile) {
        Uri u = Uri.parse(uri);
        if (u.getHost() == null || u.getPort() <= 0) {
            return -1;
        }
        // profile, the RIST profile, is ignored, and of the URI only host and port are used, so
        // any query options in it have no effect.
        return srtConnect(id, 0, u.getHost(), u.getPort(), new int[1]);
    }

    /** stream types 0x1B (H.264), 0x24 (HEVC), 0x0F (AAC in ADTS); 0 leaves that stream out */
    public int sendPatPmt(int id, int videoStreamType, int audioStreamType, int[] err) {
        Session s = mSessions.get(id);
        if (s == null || s.socket == null) {
            err[0] = ERR_SEND;
            return -1;
        }
        synchronized (s) {
            byte[] pat = {0x00, (byte) 0xB0, 0x0D, 0x00, 0x01, (byte) 0xC1, 0x00, 0x00,
                    0x00, 0x01, (byte) (0xE0 | PMT_PID >> 8), (byte) PMT_PID, 0, 0, 0, 0};
            int pcrPid = videoStreamType != 0 ? VIDEO_PID : AUDIO_PID;
            int streams = (videoStreamType != 0 ? 5 : 0) + (audioStreamType != 0 ? 5 : 0);
            byte[] pmt = new byte[12 + streams + 4];
            int sectionLength = pmt.length - 3;
            int p = 0;
            pmt[p++] = 0x02;
            pmt[p++] = (byte) (0xB0 | sectionLength >> 8);
            pmt[p++] = (byte) sectionLength;
            pmt[p++] = 0x00;
            pmt[p++] = 0x01;
            pmt[p++] = (byte) 0xC1;
            pmt[p++] = 0x00;
            pmt[p++] = 0x00;
            pmt[p++] = (byte) (0xE0 | pcrPid >> 8);
            pmt[p++] = (byte) pcrPid;
            pmt[p++] = (byte) 0xF0;
            pmt[p++] = 0x00;
            if (videoStreamType != 0) {
                p = putStream(pmt, p, videoStreamType, VIDEO_PID);
            }
            if (audioStreamType != 0) {
                putStream(pmt, p, audioStreamType, AUDIO_PID);
            }
            putCrc(pat);
            putCrc(pmt);
            return writeSection(s, 0, pat) && writeSection(s, PMT_PID, pmt) && flush(s) ? 0 : fail(err);
        }
    }

    public int sendAacFrame(int id, int objectType, int freqIndex, int channels, long ts, int timescale, byte[] raw,
                            boolean pcr, int[] err) {
        Session s = mSessions.get(id);
        if (s == null || s.socket == null) {
            err[0] = ERR_SEND;
            return -1;
        }
        int frameLength = raw.length + 7;
        byte[] adts = new byte[frameLength];
        adts[0] = (byte) 0xFF;
        adts[1] = (byte) 0xF1;
        adts[2] = (byte) (((objectType - 1) & 3) << 6 | (freqIndex & 15) << 2 | (channels >> 2 & 1));
        adts[3] = (byte) ((channels & 3) << 6 | frameLength >> 11);
        adts[4] = (byte) (frameLength >> 3);
        adts[5] = (byte) ((frameLength & 7) << 5 | 0x1F);
        adts[6] = (byte) 0xFC;
        System.arraycopy(raw, 0, adts, 7, raw.length);
        synchronized (s) {
            return writePes(s, AUDIO_PID, 0xC0, to90k(ts, timescale), adts, pcr, false) && flush(s) ? 0 : fail(err);
        }
    }

    public int sendVideoFrame(int id, int streamType, byte[] prefix, long ts, int timescale, byte[] data,
                              boolean keyFrame, int[] err) {
        Session s = mSessions.get(id);
        if (s == null || s.socket == null) {
            err[0] = ERR_SEND;
            return -1;
        }
        // The prefix ends with a start code; the frame's own leading one is left out.
        int skip = data.length > 4 && data[0] == 0 && data[1] == 0 ? (data[2] == 1 ? 3 : data[2] == 0 && data[3] == 1 ? 4 : 0) : 0;
        byte[] es = new byte[prefix.length + data.length - skip];
        System.arraycopy(prefix, 0, es, 0, prefix.length);
        System.arraycopy(data, skip, es, prefix.length, data.length - skip);
        synchronized (s) {
            return writePes(s, VIDEO_PID, 0xE0, to90k(ts, timescale), es, true, keyFrame) && flush(s) ? 0 : fail(err);
        }
    }

    /** Closes the socket, which also ends a listener's wait; later sends fail. */
    public void srtClose(int id) {
        Session s = mSessions.get(id);
        if (s != null) {
            s.closed = true;
            DatagramSocket socket = s.socket;
            if (socket != null) {
                socket.close();
            }
        }
    }

    public void unregister(int id) {
        srtClose(id);
        mSessions.remove(id);
    }

    public int getSrtStats(int id, CBytePerfMon stats) {
        Session s = mSessions.get(id);
        if (s == null || s.socket == null) {
            return -1;
        }
        synchronized (s) {
            long now = SystemClock.elapsedRealtime();
            stats.msTimeStamp = now - s.openedMs;
            stats.pktSentTotal = s.packets;
            stats.byteSentTotal = s.bytes;
            stats.pktSndDropTotal = s.dropped;
            stats.mbpsSendRate = now > s.lastStatsMs ? (s.bytes - s.lastStatsBytes) * 8.0 / 1000.0 / (now - s.lastStatsMs) : 0;
            s.lastStatsMs = now;
            s.lastStatsBytes = s.bytes;
        }
        return 0;
    }

    public int getRistStatsSenderPeer(int id, RistStatsSenderPeer stats) {
        Session s = mSessions.get(id);
        if (s == null || s.socket == null) {
            return -1;
        }
        synchronized (s) {
            long now = SystemClock.elapsedRealtime();
            stats.sentPackets = s.packets;
            stats.sentBytes = s.bytes;
            stats.droppedPackets = s.dropped;
            stats.bandwidth = now > s.lastStatsMs ? (s.bytes - s.lastStatsBytes) * 8000 / (now - s.lastStatsMs) : 0;
            s.lastStatsMs = now;
            s.lastStatsBytes = s.bytes;
        }
        return 0;
    }

    private static int fail(int[] err) {
        err[0] = ERR_SEND;
        return -1;
    }

    private static long to90k(long ts, int timescale) {
        return ts * 90000 / timescale;
    }

    private static int putStream(byte[] pmt, int p, int streamType, int pid) {
        pmt[p++] = (byte) streamType;
        pmt[p++] = (byte) (0xE0 | pid >> 8);
        pmt[p++] = (byte) pid;
        pmt[p++] = (byte) 0xF0;
        pmt[p++] = 0x00;
        return p;
    }

    /** MPEG-2 CRC32 over all but the last four bytes, written into them. */
    private static void putCrc(byte[] section) {
        int crc = 0xFFFFFFFF;
        for (int i = 0; i < section.length - 4; i++) {
            crc ^= (section[i] & 0xFF) << 24;
            for (int b = 0; b < 8; b++) {
                crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
            }
        }
        for (int i = 0; i < 4; i++) {
            section[section.length - 4 + i] = (byte) (crc >>> (24 - 8 * i));
        }
    }

    private boolean writeSection(Session s, int pid, byte[] section) {
        byte[] payload = new byte[section.length + 1]; // pointer_field 0
        System.arraycopy(section, 0, payload, 1, section.length);
        return writePackets(s, pid, payload, -1, false);
    }

    private boolean writePes(Session s, int pid, int streamId, long pts, byte[] es, boolean pcr, boolean key) {
        long p = pts + PTS_OFFSET;
        int pesLength = es.length + 8;
        byte[] pes = new byte[14 + es.length];
        pes[2] = 1;
        pes[3] = (byte) streamId;
        if (pesLength <= 0xFFFF) {
            pes[4] = (byte) (pesLength >> 8);
            pes[5] = (byte) pesLength;
        }
        pes[6] = (byte) 0x80;
        pes[7] = (byte) 0x80;
        pes[8] = 5;
        pes[9] = (byte) (0x21 | (p >> 29 & 0x0E));
        pes[10] = (byte) (p >> 22);
        pes[11] = (byte) (0x01 | (p >> 14 & 0xFE));
        pes[12] = (byte) (p >> 7);
        pes[13] = (byte) (0x01 | (p << 1 & 0xFE));
        System.arraycopy(es, 0, pes, 14, es.length);
        return writePackets(s, pid, pes, pcr ? pts : -1, key);
    }

    /**
     * Splits payload into TS packets; the first one starts the unit and may carry a PCR and the
     * random access flag, the last one is padded with adaptation field stuffing.
     */
    private boolean writePackets(Session s, int pid, byte[] payload, long pcr, boolean key) {
        int pos = 0;
        boolean first = true;
        while (pos < payload.length) {
            byte[] ts = new byte[TS_SIZE];
            ts[0] = 0x47;
            ts[1] = (byte) ((first ? 0x40 : 0) | pid >> 8);
            ts[2] = (byte) pid;
            int header = 4;
            int adaptation = 0; // adaptation field bytes after its length byte
            if (first && (pcr >= 0 || key)) {
                adaptation = 1 + (pcr >= 0 ? 6 : 0);
            }
            int room = TS_SIZE - header - (adaptation > 0 ? adaptation + 1 : 0);
            int remaining = payload.length - pos;
            if (remaining < room) {
                // stuffing: the adaptation field grows to fill the packet
                int total = TS_SIZE - header - remaining;
                adaptation = total - 1;
                room = remaining;
            }
            int cc = s.cc[pid];
            s.cc[pid] = (cc + 1) & 15;
            ts[3] = (byte) ((adaptation >= 0 && (adaptation > 0 || remaining < TS_SIZE - header) ? 0x30 : 0x10) | cc);
            int i = header;
            if ((ts[3] & 0x20) != 0) {
                ts[i++] = (byte) adaptation;
                if (adaptation > 0) {
                    int flagsAt = i++;
                    ts[flagsAt] = (byte) ((first && key ? 0x40 : 0) | (first && pcr >= 0 ? 0x10 : 0));
                    if (first && pcr >= 0) {
                        ts[i++] = (byte) (pcr >> 25);
                        ts[i++] = (byte) (pcr >> 17);
                        ts[i++] = (byte) (pcr >> 9);
                        ts[i++] = (byte) (pcr >> 1);
                        ts[i++] = (byte) ((pcr & 1) << 7 | 0x7E);
                        ts[i++] = 0;
                    }
                    while (i < header + 1 + adaptation) {
                        ts[i++] = (byte) 0xFF;
                    }
                }
            }
            System.arraycopy(payload, pos, ts, i, room);
            pos += room;
            first = false;
            System.arraycopy(ts, 0, s.out, s.outLen, TS_SIZE);
            s.outLen += TS_SIZE;
            if (s.outLen == s.out.length && !flush(s)) {
                return false;
            }
        }
        return true;
    }

    private boolean flush(Session s) {
        if (s.outLen == 0) {
            return true;
        }
        DatagramSocket socket = s.socket;
        int len = s.outLen;
        s.outLen = 0;
        if (s.closed || socket == null) {
            return false;
        }
        try {
            socket.send(new DatagramPacket(s.out, len));
            s.packets++;
            s.bytes += len;
            return true;
        } catch (IOException e) {
            s.dropped++;
            return false;
        }
    }
}
