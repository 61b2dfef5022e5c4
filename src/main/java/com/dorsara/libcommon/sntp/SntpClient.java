/*
 * Fetches network time once per requestTime call and caches it as a pair: the server time and the
 * device uptime when the reply arrived. The host text is split into a name and a port before
 * NTPUDPClient does the exchange. The reply's header fields and the delay limits are then checked,
 * and only a reply that passes all of them replaces the cached pair. A caller can add the uptime
 * elapsed since the cached uptime to the cached time to get later network times without asking
 * again.
 */
package com.dorsara.libcommon.sntp;

import android.os.SystemClock;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeInfo;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Simple Network Time Protocol client: one request to the server over UDP, checked against the
 * limits the caller passes. The NTP exchange itself is done by commons-net's NTPUDPClient, which
 * also refuses a reply whose originate time is not the request's transmit time.
 */
public class SntpClient {

    static final int NTP_PORT = 123;

    private static final String LIMIT_MESSAGE = "Invalid response from NTP server: %s is %.2f, the limit is %.2f";

    /**
     * 0 until the first successful requestTime; a failed request keeps the previous pair.
     */
    private long mCachedSntpTime;
    private long mCachedDeviceUptime;

    /**
     * Asks the server for the time and caches it with the device uptime of the reply.
     *
     * @param host                  server name or address; a port may follow as "host:port" or
     *                              "[v6address]:port", else 123 is used
     * @param rootDelayMax          largest root delay accepted, in ms
     * @param rootDispersionMax     largest root dispersion accepted, in ms
     * @param serverResponseDelayMax largest round trip accepted, in ms
     * @param timeoutMs             socket read timeout
     * @throws InvalidNtpServerResponseException when the reply breaks a rule or a limit
     * @throws IOException                        when the server can't be reached or doesn't answer
     */
    public void requestTime(String host, float rootDelayMax, float rootDispersionMax,
                            int serverResponseDelayMax, int timeoutMs) throws IOException {
        // Spaces around the host are ignored.
        String name = host.trim();
        int port = NTP_PORT;
        int colon = name.lastIndexOf(':');
        // One colon is host:port; more colons are an IPv6 address, which takes a port only in
        // brackets.
        if (colon > 0 && (name.indexOf(':') == colon || name.charAt(colon - 1) == ']')) {
            try {
                // "host:1234" gives port 1234. An empty or non-numeric port, as in "host:", raises
                // IOException instead.
                port = Integer.parseInt(name.substring(colon + 1));
            } catch (NumberFormatException e) {
                throw new IOException("Invalid NTP server port: " + name);
            }
            name = name.substring(0, colon);
        }
        // Brackets are removed whether or not a port followed them.
        if (name.startsWith("[") && name.endsWith("]")) {
            name = name.substring(1, name.length() - 1);
        }

        NTPUDPClient client = new NTPUDPClient();
        // The timeout must be set before open, since it applies to the socket that open creates.
        client.setDefaultTimeout(timeoutMs);
        TimeInfo info;
        long uptime;
        try {
            client.open();
            info = client.getTime(InetAddress.getByName(name), port);
            // Uptime is read right after the reply arrives, so it pairs with the reply's return
            // time.
            uptime = SystemClock.elapsedRealtime();
        } finally {
            // The socket is closed on every path, and a lookup or timeout failure still propagates
            // as IOException.
            client.close();
        }
        // computeDetails fills in the offset and delay from the exchange's timestamps; without it
        // both stay null.
        info.computeDetails();

        NtpV3Packet reply = info.getMessage();
        // Leap indicator 3 marks a server whose clock is not synchronized.
        if (reply.getLeapIndicator() == NtpV3Packet.LI_ALARM_CONDITION) {
            throw new InvalidNtpServerResponseException("Invalid response from NTP server: unsynchronized server");
        }
        // Only server (4) and broadcast (5) replies are taken.
        if (reply.getMode() != NtpV3Packet.MODE_SERVER && reply.getMode() != NtpV3Packet.MODE_BROADCAST) {
            throw new InvalidNtpServerResponseException("Invalid response from NTP server: untrusted mode " + reply.getMode());
        }
        // Stratum 0 is unspecified and 16 means unsynchronized, so only 1 to 15 are accepted.
        if (reply.getStratum() < 1 || reply.getStratum() > 15) {
            throw new InvalidNtpServerResponseException("Invalid response from NTP server: untrusted stratum " + reply.getStratum());
        }
        if (reply.getTransmitTimeStamp().ntpValue() == 0) {
            throw new InvalidNtpServerResponseException("Invalid response from NTP server: zero transmit time");
        }

        // Limits are compared in ms as floats: a root delay of 120.5 against a limit of 100 fails.
        float rootDelay = (float) reply.getRootDelayInMillisDouble();
        if (rootDelay > rootDelayMax) {
            throw new InvalidNtpServerResponseException(LIMIT_MESSAGE, "root delay", rootDelay, rootDelayMax);
        }
        float rootDispersion = (float) reply.getRootDispersionInMillisDouble();
        if (rootDispersion > rootDispersionMax) {
            throw new InvalidNtpServerResponseException(LIMIT_MESSAGE, "root dispersion", rootDispersion, rootDispersionMax);
        }
        // A missing delay counts as 0 and so always passes.
        long roundTrip = info.getDelay() != null ? info.getDelay() : 0;
        if (roundTrip > serverResponseDelayMax) {
            throw new InvalidNtpServerResponseException(LIMIT_MESSAGE, "server response delay", roundTrip, serverResponseDelayMax);
        }

        // The server's time at the moment the reply came back: local return time plus offset.
        long offset = info.getOffset() != null ? info.getOffset() : 0;
        // A return time of 1,000,000 ms with an offset of +250 caches 1,000,250.
        mCachedSntpTime = info.getReturnTime() + offset;
        mCachedDeviceUptime = uptime;
    }

    /**
     * NTP time (ms since 1970) at the moment of the last successful reply.
     */
    public long getCachedSntpTime() {
        return mCachedSntpTime;
    }

    /**
     * SystemClock.elapsedRealtime() at the moment of the last successful reply.
     */
    public long getCachedDeviceUptime() {
        return mCachedDeviceUptime;
    }
}
