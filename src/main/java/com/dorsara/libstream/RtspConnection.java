/*
 * Runs an RTSP publish session as a chain of one request and one response: request builds and
 * queues each message and remembers its method, URL, extra header and body. onRecv cuts incoming
 * bytes into responses and skips the server's interleaved frames, and onResponse picks the next
 * step from the remembered method. A 401 replays the remembered request once with credentials, and
 * any 200 re-arms that single retry. announce fixes the track list that setupNext walks and that
 * sendFrame and packet later use; each Track keeps its own sequence, SSRC and counts for the
 * sender reports.
 */
package com.dorsara.libstream;

import static com.dorsara.libstream.RtmpConnection.base64;

import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * RTSP publisher (rtsp, rtsps): OPTIONS, ANNOUNCE with an SDP of the stream's codecs, SETUP of
 * each track interleaved on this TCP connection, RECORD, then RTP packets (H.264 or HEVC with
 * fragmentation units, AAC as AAC-hbr) and an RTCP sender report per track each second. When the
 * server asks for it, credentials go as Basic or Digest. CONNECTED follows OPTIONS, SETUP the
 * RECORD answer, RECORD the first frame.
 */
class RtspConnection extends PublishConnection {
    /**
     * Largest NAL unit sent whole; longer ones are cut into fragments of at most this many payload
     * bytes, plus the 12-byte RTP header and 2 or 3 fragment header bytes.
     */
    private static final int MTU = 1400;
    // seconds from 1900 (NTP) to 1970
    private static final long NTP_OFFSET = 2208988800L;

    /**
     * Per-track RTP state: channel is the even interleaved channel for RTP and channel + 1 carries
     * its RTCP; packets and octets feed the sender report, and reportUs is the stream time of the
     * last report, -1 before the first.
     */
    private static class Track {
        int payloadType;
        int clock;
        int channel;
        int ssrc;
        int sequence;
        long packets;
        long octets;
        long reportUs = -1;
    }

    private final List<Track> tracks_ = new ArrayList<>();
    private Track video_;
    private Track audio_;
    private final Random random_ = new Random();
    /**
     * Wall clock at construction in NTP microseconds; each sender report adds the frame's stream
     * timestamp to it, so stream time 0 maps to the moment this object was built.
     */
    private final long ntpBaseUs = (System.currentTimeMillis() + NTP_OFFSET * 1000) * 1000;
    private boolean hevc_;
    private int cseq_;
    private String session_;
    private String method_;
    private String url_;
    private String extra_;
    private String body_;
    private int setupIndex_;
    /**
     * Set when a request has been replayed with credentials, so a second 401 fails instead of
     * looping.
     */
    private boolean authTried_;
    private String authScheme_;
    private String realm_;
    private String nonce_;
    private boolean qopAuth_;

    RtspConnection(ConnectionManager connectionManager, int connectionId, BaseConnectionInfo info) throws IOException {
        super(connectionManager, connectionId, info);
    }

    @Override
    void onConnect() {
        request("OPTIONS", info_.uri, null, null);
    }

    private void request(String method, String url, String extra, String body) {
        method_ = method;
        url_ = url;
        extra_ = extra;
        body_ = body;
        StringBuilder sb = new StringBuilder(method).append(' ').append(url).append(" RTSP/1.0\r\n");
        sb.append("CSeq: ").append(++cseq_).append("\r\n");
        String userAgent = connectionManager_.getUserAgent();
        if (userAgent != null) {
            sb.append("User-Agent: ").append(userAgent).append("\r\n");
        }
        if (session_ != null) {
            sb.append("Session: ").append(session_).append("\r\n");
        }
        if (authScheme_ != null) {
            // Computed afresh for every request, because the Digest response covers the method and
            // URL.
            sb.append("Authorization: ").append(authorization(method, url)).append("\r\n");
        }
        if (extra != null) {
            sb.append(extra).append("\r\n");
        }
        // Without a body, neither Content-Type nor Content-Length is sent and only the header text
        // is queued.
        byte[] content = body != null ? body.getBytes(StandardCharsets.UTF_8) : new byte[0];
        if (body != null) {
            sb.append("Content-Type: application/sdp\r\nContent-Length: ").append(content.length).append("\r\n");
        }
        sb.append("\r\n");
        queue(Utils.concatenateByteArrays(sb.toString().getBytes(StandardCharsets.UTF_8), content));
        onSend();
    }

    private String authorization(String method, String url) {
        String user = info_.username;
        String password = info_.password != null ? info_.password : "";
        if ("basic".equals(authScheme_)) {
            return "Basic " + base64((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        }
        // HA1 hashes user, realm and password, HA2 the method and URL, and the response hashes
        // HA1, nonce and HA2; when the challenge offered qop, the fixed count 00000001, the client
        // nonce and auth go in between.
        String ha1 = RtmpConnection.hex(RtmpConnection.md5(user + ":" + realm_ + ":" + password));
        String ha2 = RtmpConnection.hex(RtmpConnection.md5(method + ":" + url));
        // A new random client nonce for each call, printed as eight hex digits.
        String cnonce = String.format(Locale.US, "%08x", random_.nextInt());
        String response = RtmpConnection.hex(RtmpConnection.md5(qopAuth_
                ? ha1 + ":" + nonce_ + ":00000001:" + cnonce + ":auth:" + ha2 : ha1 + ":" + nonce_ + ":" + ha2));
        return "Digest username=\"" + user + "\", realm=\"" + realm_ + "\", nonce=\"" + nonce_ + "\", uri=\"" + url
                + "\", response=\"" + response + "\"" + (qopAuth_ ? ", qop=auth, nc=00000001, cnonce=\"" + cnonce + "\"" : "");
    }

    @Override
    int onRecv(ByteBuffer inBuffer) {
        // Works on a copy of the bytes received so far (up to the buffer's position) and returns
        // how many were consumed; an incomplete message ends the loop so its bytes are offered
        // again next call.
        byte[] data = new byte[inBuffer.position()];
        ByteBuffer in = inBuffer.duplicate();
        in.flip();
        in.get(data);
        int pos = 0;
        while (pos < data.length && !closed_) {
            // An interleaved frame is '$', a channel byte and a 16-bit length, so a length of 28
            // skips 32 bytes; a frame not yet fully received waits.
            if (data[pos] == '$') {
                // the server's interleaved RTCP
                if (pos + 4 > data.length || pos + 4 + ((data[pos + 2] & 0xFF) << 8 | data[pos + 3] & 0xFF) > data.length) {
                    break;
                }
                pos += 4 + ((data[pos + 2] & 0xFF) << 8 | data[pos + 3] & 0xFF);
                continue;
            }
            // ISO-8859-1 maps each byte to one char, so string offsets equal byte offsets in the
            // length arithmetic below.
            String text = new String(data, pos, data.length - pos, StandardCharsets.ISO_8859_1);
            int end = text.indexOf("\r\n\r\n");
            if (end < 0) {
                break;
            }
            String[] lines = text.substring(0, end).split("\r\n");
            Map<String, String> headers = new HashMap<>();
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon > 0) {
                    String key = lines[i].substring(0, colon).trim().toLowerCase(Locale.US);
                    String value = lines[i].substring(colon + 1).trim();
                    // of several challenges, Digest is taken
                    if (!headers.containsKey(key) || value.startsWith("Digest")) {
                        headers.put(key, value);
                    }
                }
            }
            String length = headers.get("content-length");
            // The header block, its blank line and the body: with end 80 and Content-Length 120
            // the message spans 204 bytes.
            int total = end + 4 + (length != null ? Integer.parseInt(length) : 0);
            if (pos + total > data.length) {
                break;
            }
            pos += total;
            String[] status = lines[0].split(" ");
            // A status line such as RTSP/1.0 200 OK gives 200; anything else gives 0, which
            // onResponse treats as a failure.
            onResponse(status.length > 1 && status[0].startsWith("RTSP/") ? Integer.parseInt(status[1]) : 0, headers);
        }
        return pos;
    }

    private void onResponse(int code, Map<String, String> headers) {
        if (code == 401) {
            String challenge = headers.get("www-authenticate");
            // Fails on a second 401 in a row, or when there is no username or no challenge to
            // answer.
            if (authTried_ || info_.username == null || info_.username.isEmpty() || challenge == null) {
                fail(Streamer.Status.AUTH_FAIL);
                return;
            }
            authTried_ = true;
            authScheme_ = challenge.toLowerCase(Locale.US).startsWith("digest") ? "digest" : "basic";
            realm_ = parameter(challenge, "realm");
            nonce_ = parameter(challenge, "nonce");
            String qop = parameter(challenge, "qop");
            qopAuth_ = qop != null && qop.contains("auth");
            request(method_, url_, extra_, body_);
            return;
        }
        if (code != 200) {
            fail(code == 403 ? Streamer.Status.AUTH_FAIL : Streamer.Status.UNKNOWN_FAIL);
            return;
        }
        // Any success re-arms the credential retry for the next request, while the stored scheme
        // and nonce stay in use.
        authTried_ = false;
        switch (method_) {
            case "OPTIONS":
                notifyOnStateChange(Streamer.ConnectionState.CONNECTED, Streamer.Status.SUCCESS);
                announce();
                break;
            case "SETUP":
                String session = headers.get("session");
                if (session != null) {
                    // The Session header may carry parameters after ';', e.g. 12345;timeout=60,
                    // and only the id before it is sent back.
                    session_ = session.split(";")[0];
                }
                setupNext();
                break;
            case "ANNOUNCE":
                setupNext();
                break;
            case "RECORD":
                publishing_ = true;
                notifyOnStateChange(Streamer.ConnectionState.SETUP, Streamer.Status.SUCCESS);
                break;
            default:
                break;
        }
    }

    private static String parameter(String header, String name) {
        // Takes the first name= in the header; a quoted value ends at the next quote, an unquoted
        // one at the next comma, so qop=auth, gives auth.
        int i = header.indexOf(name + "=");
        if (i < 0) {
            return null;
        }
        String rest = header.substring(i + name.length() + 1);
        if (rest.startsWith("\"")) {
            return rest.substring(1, rest.indexOf('"', 1));
        }
        int comma = rest.indexOf(',');
        return (comma >= 0 ? rest.substring(0, comma) : rest).trim();
    }

    private void announce() {
        StreamBuffer buffer = connectionManager_.getStreamBuffer();
        StreamBuffer.VideoFormatParams video = mode_ != Streamer.Mode.AUDIO_ONLY ? buffer.getVideoFormatParams() : null;
        StreamBuffer.AudioFormatParams audio = mode_ != Streamer.Mode.VIDEO_ONLY ? buffer.getAudioFormatParams() : null;
        // A missing format for a track the mode needs fails the connection before any SDP is sent.
        if ((mode_ != Streamer.Mode.AUDIO_ONLY && video == null) || (mode_ != Streamer.Mode.VIDEO_ONLY && audio == null)) {
            fail(Streamer.Status.UNKNOWN_FAIL);
            return;
        }
        StringBuilder sdp = new StringBuilder("v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=Stream\r\nc=IN IP4 0.0.0.0\r\nt=0 0\r\n");
        if (video != null) {
            hevc_ = MediaFormat.MIMETYPE_VIDEO_HEVC.equals(video.type);
            video_ = addTrack(96, 90000);
            sdp.append("m=video 0 RTP/AVP 96\r\n");
            if (hevc_) {
                sdp.append("a=rtpmap:96 H265/90000\r\na=fmtp:96 sprop-vps=").append(base64(video.vps_buf))
                        .append("; sprop-sps=").append(base64(video.sps_buf)).append("; sprop-pps=").append(base64(video.pps_buf));
            } else {
                // profile-level-id is SPS bytes 1 to 3 (profile, constraint flags, level) in hex,
                // with the SPS held without start code.
                sdp.append("a=rtpmap:96 H264/90000\r\na=fmtp:96 packetization-mode=1; sprop-parameter-sets=")
                        .append(base64(video.sps_buf)).append(',').append(base64(video.pps_buf))
                        .append("; profile-level-id=").append(RtmpConnection.hex(new byte[]{video.sps_buf[1], video.sps_buf[2], video.sps_buf[3]}));
            }
            // trackID is the track's list position, the same number setupNext appends to the SETUP
            // URL.
            sdp.append("\r\na=control:trackID=").append(tracks_.size() - 1).append("\r\n");
        }
        if (audio != null) {
            audio_ = addTrack(97, audio.sampleRate);
            sdp.append("m=audio 0 RTP/AVP 97\r\na=rtpmap:97 MPEG4-GENERIC/").append(audio.sampleRate).append('/').append(audio.channelCount)
                    .append("\r\na=fmtp:97 profile-level-id=1; mode=AAC-hbr; sizelength=13; indexlength=3; indexdeltalength=3; config=")
                    .append(RtmpConnection.hex(audio.configBuf))
                    .append("\r\na=control:trackID=").append(tracks_.size() - 1).append("\r\n");
        }
        request("ANNOUNCE", info_.uri, null, sdp.toString());
    }

    private Track addTrack(int payloadType, int clock) {
        Track t = new Track();
        t.payloadType = payloadType;
        t.clock = clock;
        // Channels go in pairs: the first track gets 0 and 1, the second 2 and 3.
        t.channel = 2 * tracks_.size();
        t.ssrc = random_.nextInt();
        t.sequence = random_.nextInt() & 0xFFFF;
        tracks_.add(t);
        return t;
    }

    private void setupNext() {
        if (setupIndex_ < tracks_.size()) {
            Track t = tracks_.get(setupIndex_);
            // A slash is added only when the URI lacks one, before trackID=N.
            String base = info_.uri.endsWith("/") ? info_.uri : info_.uri + "/";
            request("SETUP", base + "trackID=" + setupIndex_++,
                    "Transport: RTP/AVP/TCP;unicast;interleaved=" + t.channel + "-" + (t.channel + 1) + ";mode=record", null);
        } else {
            // Sent after the answer to the last track's SETUP, asking to start at time 0.
            request("RECORD", info_.uri, "Range: npt=0.000-", null);
        }
    }

    @Override
    void sendFrame(BufferItem item, long timestampUs) {
        byte[] data = item.getData();
        if (item.getMessageType() == BufferItem.FrameType.AUDIO) {
            // AU-headers-length 16 bits, one AU-header: 13 bits size, 3 bits index
            byte[] header = {0, 16, (byte) (data.length >> 5), (byte) (data.length << 3)};
            packet(audio_, timestampUs, true, header, data, 0, data.length);
            return;
        }
        // The marker bit goes only on the final packet of the frame's last unit.
        List<byte[]> units = videoUnits(item);
        for (int i = 0; i < units.size(); i++) {
            byte[] nal = units.get(i);
            boolean last = i == units.size() - 1;
            if (nal.length <= MTU) {
                packet(video_, timestampUs, last, new byte[0], nal, 0, nal.length);
                continue;
            }
            int headerSize = hevc_ ? 2 : 1;
            // Fragments leave out the original NAL header, whose fields travel in the fragment
            // headers; a 3000-byte H.264 unit starts at offset 1 and gives 1400, 1400 and 199
            // bytes, flagged 0x80 on the first and 0x40 on the last.
            for (int offset = headerSize; offset < nal.length; offset += MTU) {
                int size = Math.min(MTU, nal.length - offset);
                int flags = (offset == headerSize ? 0x80 : 0) | (offset + size == nal.length ? 0x40 : 0);
                // HEVC uses type 49 in a two-byte header that keeps bits 0x81 of the first byte
                // and copies the second; H.264 uses type 28 keeping the F and NRI bits. The next
                // byte holds the flags and the original type.
                byte[] fu = hevc_
                        ? new byte[]{(byte) ((nal[0] & 0x81) | 49 << 1), nal[1], (byte) (flags | (nal[0] >> 1 & 0x3F))}
                        : new byte[]{(byte) ((nal[0] & 0xE0) | 28), (byte) (flags | (nal[0] & 0x1F))};
                packet(video_, timestampUs, last && offset + size == nal.length, fu, nal, offset, size);
            }
        }
    }

    private void packet(Track t, long timestampUs, boolean marker, byte[] header, byte[] data, int offset, int size) {
        // Long arithmetic scales microseconds to the track clock: 33333 us at 90000 Hz gives 2999,
        // then the int cast wraps it to 32 bits.
        int rtpTime = (int) (timestampUs * t.clock / 1000000);
        int length = 12 + header.length + size;
        ByteBuffer p = ByteBuffer.allocate(4 + length);
        p.put((byte) '$').put((byte) t.channel).putShort((short) length);
        // 0x80 is RTP version 2 with no padding, extension or CSRCs; the short cast wraps the
        // sequence at 16 bits.
        p.put((byte) 0x80).put((byte) ((marker ? 0x80 : 0) | t.payloadType)).putShort((short) t.sequence++);
        p.putInt(rtpTime).putInt(t.ssrc).put(header).put(data, offset, size);
        queue(p.array());
        t.packets++;
        // Counts payload, fragment and AU header bytes, but not the RTP or interleave header.
        t.octets += header.length + size;
        // At most one sender report per track per second of stream time, on the track's odd RTCP
        // channel.
        if (t.reportUs < 0 || timestampUs - t.reportUs >= 1000000) {
            t.reportUs = timestampUs;
            long ntpUs = ntpBaseUs + timestampUs;
            long seconds = ntpUs / 1000000;
            // The sub-second part in units of 2^-32 s: 500000 us gives 2^31.
            long fraction = ((ntpUs % 1000000) << 32) / 1000000;
            ByteBuffer sr = ByteBuffer.allocate(4 + 28);
            sr.put((byte) '$').put((byte) (t.channel + 1)).putShort((short) 28);
            // Type 200 is a sender report, and length 6 is the 28-byte packet in 32-bit words
            // minus one.
            sr.put((byte) 0x80).put((byte) 200).putShort((short) 6).putInt(t.ssrc);
            sr.putInt((int) seconds).putInt((int) fraction).putInt(rtpTime).putInt((int) t.packets).putInt((int) t.octets);
            queue(sr.array());
        }
    }
}
