/*
 * Speaks RTMP over the socket that PublishConnection drives. onConnect sends the first handshake
 * bytes; onRecv finishes the handshake, sends connect and then reassembles incoming chunks into
 * messages for onMessage. Command replies are matched by transaction id: connect's result leads to
 * createStream, its result to publish, and NetStream.Publish.Start to the metadata and sequence
 * headers. sendFrame then wraps buffer items as audio and video messages. Everything is queued and
 * sent by flushQueue at the end of each onRecv, and the static helpers encode and decode AMF0.
 */
package com.dorsara.libstream;

import android.media.MediaFormat;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * RTMP publisher (rtmp, rtmps): handshake, connect, createStream and publish, then AAC audio and
 * AVC video messages (HEVC as Enhanced RTMP "hvc1") in chunks of RTMP_PUBLISH_CHUNK_SIZE. With a
 * user name, the Adobe (RTMP, AKAMAI) or Limelight (LLNW) login asks the server for a challenge
 * on a first connect and answers it on a second TCP connection under the same id; DEFAULT uses
 * whichever login the server asks for, PERISCOPE none (the stream key is the credential).
 * CONNECTED follows the handshake, SETUP the server's publish start, RECORD the first frame; a
 * refused login ends with AUTH_FAIL, an unreachable server with CONN_FAIL.
 */
class RtmpConnection extends PublishConnection {
    private static final String TAG = "RtmpConnection";
    /**
     * Size of C1, S1 and S2; the one-byte version C0 or S0 comes on top of it.
     */
    private static final int HANDSHAKE_SIZE = 1536;
    /**
     * Chunk stream ids used for each kind of outgoing message. The server's chunk streams are
     * tracked separately, in inStreams_ by their own ids.
     */
    private static final int CS_CONTROL = 2;
    private static final int CS_COMMAND = 3;
    private static final int CS_AUDIO = 4;
    private static final int CS_DATA = 5;
    private static final int CS_VIDEO = 6;
    /**
     * RTMP message type ids; only these are sent or handled.
     */
    private static final int MSG_SET_CHUNK_SIZE = 1;
    private static final int MSG_ACK = 3;
    private static final int MSG_USER_CONTROL = 4;
    private static final int MSG_WINDOW_ACK_SIZE = 5;
    private static final int MSG_AUDIO = 8;
    private static final int MSG_VIDEO = 9;
    private static final int MSG_DATA = 18;
    private static final int MSG_COMMAND = 20;
    /**
     * Enhanced RTMP FourCC for HEVC; it is also read as a big-endian int for the metadata codec
     * id.
     */
    private static final byte[] HVC1 = {'h', 'v', 'c', '1'};

    /**
     * Header state of one incoming chunk stream, kept so that fmt 1 to 3 headers can inherit
     * length, type and the extended flag. message is the message being assembled and is null
     * between messages.
     */
    private static class ChunkStream {
        int length;
        int type;
        boolean extended;
        byte[] message;
        int filled;
    }

    private final Map<Integer, ChunkStream> inStreams_ = new HashMap<>();
    private final Random random_ = new Random();
    // this connect carries the answer to a login challenge
    private final boolean responded_;
    private boolean handshakeDone_;
    /**
     * 128 until the server sends Set Chunk Size.
     */
    private int inChunkSize_ = 128;
    /**
     * 0 until the server sets a window; after that, onRecv acknowledges every half window.
     */
    private long windowAckSize_;
    private long lastAck_;
    /**
     * Incremented before each command, so connect, the first command sent, uses id 1.
     */
    private int transactionId_;
    private int connectTx_;
    private int createStreamTx_;
    /**
     * 0 until createStream returns; publish, metadata and media all go to this message stream.
     */
    private int streamId_;
    private boolean hevc_;

    RtmpConnection(ConnectionManager connectionManager, int connectionId, BaseConnectionInfo info) throws IOException {
        super(connectionManager, connectionId, info);
        // A salt or nonce in the shared info means an earlier connection parsed a challenge, so
        // this connect answers it.
        responded_ = info.salt != null || info.nonce != null;
    }

    @Override
    void onConnect() {
        byte[] c0c1 = new byte[1 + HANDSHAKE_SIZE];
        // Filling everything with random bytes first leaves only the version and the first eight
        // bytes to set.
        random_.nextBytes(c0c1);
        c0c1[0] = 3;
        Arrays.fill(c0c1, 1, 9, (byte) 0); // time and zero fields
        queue(c0c1);
        try {
            flushQueue();
        } catch (IOException e) {
            close();
        }
    }

    @Override
    int onRecv(ByteBuffer inBuffer) {
        // The unconsumed bytes lie before inBuffer's position. A flipped duplicate reads them
        // without moving the original, and the return value is how many leading bytes were used; a
        // partial chunk is left for the next call.
        byte[] data = new byte[inBuffer.position()];
        ByteBuffer in = inBuffer.duplicate();
        in.flip();
        in.get(data);
        int pos = 0;
        try {
            if (!handshakeDone_) {
                // Nothing is consumed until S0, S1 and S2 (3073 bytes) have all arrived.
                if (data.length < 1 + 2 * HANDSHAKE_SIZE) {
                    return 0;
                }
                // C2 echoes S1
                queue(Arrays.copyOfRange(data, 1, 1 + HANDSHAKE_SIZE));
                pos = 1 + 2 * HANDSHAKE_SIZE;
                handshakeDone_ = true;
                notifyOnStateChange(Streamer.ConnectionState.CONNECTED, Streamer.Status.SUCCESS);
                queueMessage(CS_CONTROL, MSG_SET_CHUNK_SIZE, 0, 0, int32(RTMP_PUBLISH_CHUNK_SIZE));
                sendConnect();
            }
            int n;
            // Whole chunks are processed until one is incomplete or a message has closed the
            // connection.
            while (!closed_ && (n = readChunk(data, pos)) > 0) {
                pos += n;
            }
            // For example, with a 2,500,000-byte window an acknowledgement goes out once 1,250,000
            // bytes have arrived since the last one; the count is sent as 32 bits.
            if (windowAckSize_ > 0 && bytesRecv_ - lastAck_ >= windowAckSize_ / 2) {
                lastAck_ = bytesRecv_;
                queueMessage(CS_CONTROL, MSG_ACK, 0, 0, int32((int) bytesRecv_));
            }
            flushQueue();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            // Any parse error, such as an index past the end of a short message, fails the
            // connection with UNKNOWN_FAIL while still returning the bytes taken by whole chunks.
            fail(Streamer.Status.UNKNOWN_FAIL);
        }
        return pos;
    }

    /** @return the bytes of one whole chunk at p, or 0 when it has not fully arrived */
    private int readChunk(byte[] d, int p) {
        int start = p;
        if (p >= d.length) {
            return 0;
        }
        int fmt = (d[p] & 0xFF) >> 6;
        int csid = d[p++] & 0x3F;
        // Ids 0 and 1 mean one or two more bytes follow, giving 64 plus their little-endian value;
        // for example, bytes 0x01 0x10 0x02 give 64 + 16 + 2 * 256 = 592.
        if (csid < 2) {
            int extra = csid + 1;
            if (p + extra > d.length) {
                return 0;
            }
            csid = 64 + (d[p] & 0xFF) + (csid == 1 ? (d[p + 1] & 0xFF) << 8 : 0);
            p += extra;
        }
        // The message header is 11, 7, 3 or 0 bytes for fmt 0 to 3.
        int headerLength = fmt == 0 ? 11 : fmt == 1 ? 7 : fmt == 2 ? 3 : 0;
        if (p + headerLength > d.length) {
            return 0;
        }
        ChunkStream cs = inStreams_.get(csid);
        // Fields that the header omits come from the stream's previous chunk.
        int length = cs != null ? cs.length : 0;
        int type = cs != null ? cs.type : 0;
        boolean extended = cs != null && cs.extended;
        // fmt 3 keeps the previous extended flag, so a continuation of an extended message also
        // skips four timestamp bytes. Timestamps are otherwise skipped, not kept.
        if (fmt <= 2) {
            extended = uint(d, p, 3) == 0xFFFFFF;
        }
        if (fmt <= 1) {
            length = uint(d, p + 3, 3);
            type = d[p + 6] & 0xFF;
        }
        p += headerLength + (extended ? 4 : 0);
        int filled = cs != null && cs.message != null ? cs.filled : 0;
        // A chunk carries at most inChunkSize_ bytes of what remains of the message; with 128 and
        // a 300-byte message, the chunks carry 128, 128 and 44.
        int size = Math.min(inChunkSize_, length - filled);
        // The stream's state changes only once the whole chunk is present, so an incomplete chunk
        // is parsed again from its start on the next call.
        if (p + size > d.length) {
            return 0;
        }
        if (cs == null) {
            cs = new ChunkStream();
            inStreams_.put(csid, cs);
        }
        cs.length = length;
        cs.type = type;
        cs.extended = extended;
        if (cs.message == null) {
            cs.message = new byte[length];
            cs.filled = 0;
        }
        System.arraycopy(d, p, cs.message, cs.filled, size);
        cs.filled += size;
        p += size;
        // A complete message is handled before the next chunk is read, so a Set Chunk Size applies
        // from the very next chunk.
        if (cs.filled == cs.length) {
            byte[] message = cs.message;
            cs.message = null;
            onMessage(cs.type, message);
        }
        return p - start;
    }

    private void onMessage(int type, byte[] m) {
        switch (type) {
            case MSG_SET_CHUNK_SIZE:
                // The top bit is masked off, which keeps the size positive.
                inChunkSize_ = uint(m, 0, 4) & 0x7FFFFFFF;
                break;
            case MSG_WINDOW_ACK_SIZE:
                // Stored as an unsigned 32-bit value.
                windowAckSize_ = uint(m, 0, 4) & 0xFFFFFFFFL;
                break;
            case MSG_USER_CONTROL:
                // ping request: answer with its time stamp
                if (m.length >= 6 && uint(m, 0, 2) == 6) {
                    byte[] pong = Arrays.copyOf(m, 6);
                    // Rewriting the event type's low byte turns 6 into 7, the ping response, while
                    // the 4-byte time stays as received.
                    pong[1] = 7;
                    queueMessage(CS_CONTROL, MSG_USER_CONTROL, 0, 0, pong);
                }
                break;
            case MSG_COMMAND:
                // Undecodable trailing values are dropped, and onCommand ignores anything that
                // lacks a name and a numeric transaction id.
                onCommand(amfReadAll(ByteBuffer.wrap(m)));
                break;
            default:
                break;
        }
    }

    /**
     * The values are the name, the transaction id, a command object, and then the first argument.
     * That argument is the new stream id in createStream's result and the info object in onStatus
     * and in errors.
     */
    private void onCommand(List<Object> values) {
        if (values.size() < 2 || !(values.get(0) instanceof String) || !(values.get(1) instanceof Double)) {
            return;
        }
        String name = (String) values.get(0);
        int tx = ((Double) values.get(1)).intValue();
        Object arg = values.size() > 3 ? values.get(3) : null;
        Log.d(TAG, "command " + name + " " + tx + " " + arg);
        // Replies to releaseStream and FCPublish match no stored id and are ignored; only
        // createStream's id is remembered.
        if ("_result".equals(name) && tx == connectTx_) {
            queueCommand(0, "releaseStream", ++transactionId_, null, info_.stream);
            queueCommand(0, "FCPublish", ++transactionId_, null, info_.stream);
            createStreamTx_ = ++transactionId_;
            queueCommand(0, "createStream", createStreamTx_, null);
        } else if ("_result".equals(name) && tx == createStreamTx_ && arg instanceof Double) {
            streamId_ = ((Double) arg).intValue();
            queueCommand(streamId_, "publish", ++transactionId_, null, info_.stream, "live");
        } else if ("_error".equals(name) && tx == connectTx_) {
            // The description carries the server's login request for onConnectError; without an
            // info object it is empty, and the login fails.
            onConnectError(arg instanceof Map ? String.valueOf(((Map<?, ?>) arg).get("description")) : "");
        } else if ("_error".equals(name) && tx == createStreamTx_) {
            fail(Streamer.Status.UNKNOWN_FAIL);
        } else if ("onStatus".equals(name) && arg instanceof Map) {
            Map<?, ?> info = (Map<?, ?>) arg;
            // Publish.Start is the only status acted on as success; any other status with level
            // error fails the connection.
            if ("NetStream.Publish.Start".equals(info.get("code"))) {
                startPublishing();
            } else if ("error".equals(info.get("level"))) {
                fail(Streamer.Status.UNKNOWN_FAIL);
            }
        }
    }

    private String tcUrl() {
        return (ssl_ ? "rtmps" : "rtmp") + "://" + host_ + ":" + port_ + "/" + info_.app;
    }

    private void sendConnect() {
        // The same login query is appended to both app and tcUrl.
        String query = loginQuery();
        Map<String, Object> command = new LinkedHashMap<>();
        command.put("app", info_.app + query);
        command.put("type", "nonprivate");
        String userAgent = connectionManager_.getUserAgent();
        command.put("flashVer", userAgent != null ? userAgent : "FMLE/3.0 (compatible; FMSc/1.0)");
        command.put("tcUrl", tcUrl() + query);
        StreamBuffer.VideoFormatParams video = connectionManager_.getStreamBuffer().getVideoFormatParams();
        // Advertises hvc1 only when video is sent and the buffer already reports HEVC.
        if (mode_ != Streamer.Mode.AUDIO_ONLY && video != null && MediaFormat.MIMETYPE_VIDEO_HEVC.equals(video.type)) {
            command.put("fourCcList", Collections.singletonList("hvc1"));
        }
        connectTx_ = ++transactionId_;
        queueCommand(0, "connect", connectTx_, command);
    }

    /** The app's query for the login step this connection is at; empty without a login. */
    private String loginQuery() {
        // Returns empty for no user, for PERISCOPE, and for DEFAULT before a challenge has been
        // answered.
        String user = info_.username;
        if (user == null || user.isEmpty() || info_.auth == Streamer.Auth.PERISCOPE
                || (info_.auth == Streamer.Auth.DEFAULT && !responded_)) {
            return "";
        }
        String password = info_.password != null ? info_.password : "";
        // The first LLNW connect names only the user. The answer hashes user:live:password,
        // publish:/ plus the app without its query, and the nonce with nonce count 00000001 and a
        // fresh eight-hex-digit cnonce.
        if (info_.auth == Streamer.Auth.LLNW) {
            if (info_.nonce == null) {
                return "?authmod=llnw&user=" + user;
            }
            String cnonce = String.format(Locale.US, "%08x", random_.nextInt());
            // For example, app live?key=x gives live.
            String app = info_.app.contains("?") ? info_.app.substring(0, info_.app.indexOf('?')) : info_.app;
            String hash1 = hex(md5(user + ":live:" + password));
            String hash2 = hex(md5("publish:/" + app));
            String response = hex(md5(hash1 + ":" + info_.nonce + ":00000001:" + cnonce + ":auth:" + hash2));
            return "?authmod=llnw&user=" + user + "&nonce=" + info_.nonce + "&cnonce=" + cnonce
                    + "&nc=00000001&response=" + response;
        }
        // Every auth other than LLNW takes the Adobe path: only the user on the first connect,
        // then base64(md5(user + salt + password)) hashed again with the key and a fresh client
        // challenge.
        if (info_.salt == null) {
            return "?authmod=adobe&user=" + user;
        }
        String challenge2 = String.format(Locale.US, "%08x", random_.nextInt());
        String hash = base64(md5(user + info_.salt + password));
        // opaque is preferred over challenge as the key, and it is echoed back when present.
        String key = info_.opaque != null ? info_.opaque : info_.challenge != null ? info_.challenge : "";
        String response = base64(md5(hash + key + challenge2));
        return "?authmod=adobe&user=" + user + "&challenge=" + challenge2 + "&response=" + response
                + (info_.opaque != null ? "&opaque=" + info_.opaque : "");
    }

    /**
     * A refused connect: when the server asks for a login that this connection can still give,
     * connect again with it, else fail with AUTH_FAIL. Once the user went with the connect (any
     * auth but DEFAULT), only a challenge (needauth) is worth another connect.
     */
    private void onConnectError(String description) {
        Log.d(TAG, "connect refused: " + description);
        boolean llnw = description.contains("authmod=llnw");
        boolean adobe = description.contains("authmod=adobe");
        boolean hasUser = info_.username != null && !info_.username.isEmpty();
        // needauth marks a reply that carries the challenge values; without it, the server has
        // only named the auth mode.
        int q = description.indexOf("?reason=needauth");
        // Fails when there is no user, when this connect already answered a challenge, when no
        // known auth is named, when PERISCOPE is set, or when a fixed auth got no challenge.
        if (!hasUser || responded_ || !(llnw || adobe) || info_.auth == Streamer.Auth.PERISCOPE
                || (info_.auth != Streamer.Auth.DEFAULT && q < 0)) {
            fail(Streamer.Status.AUTH_FAIL);
            return;
        }
        if (info_.auth == Streamer.Auth.DEFAULT) {
            // DEFAULT adopts the server's scheme; any non-LLNW scheme takes the Adobe path in
            // loginQuery.
            info_.auth = llnw ? Streamer.Auth.LLNW : Streamer.Auth.RTMP;
        }
        if (q >= 0) {
            // Parses the text after the question mark. For example,
            // reason=needauth&user=u&salt=ab&challenge=cd stores salt ab and challenge cd, and
            // unknown keys are ignored.
            for (String pair : description.substring(q + 1).split("&")) {
                int eq = pair.indexOf('=');
                String key = eq > 0 ? pair.substring(0, eq) : pair;
                String value = eq > 0 ? pair.substring(eq + 1).trim() : "";
                if ("salt".equals(key)) {
                    info_.salt = value;
                } else if ("challenge".equals(key)) {
                    info_.challenge = value;
                } else if ("opaque".equals(key)) {
                    info_.opaque = value;
                } else if ("nonce".equals(key)) {
                    info_.nonce = value;
                }
            }
        }
        // This connection ends quietly; its successor reports under the same id.
        status_ = null;
        close();
        // The parsed values stay in info_, so the new connection sees them in its constructor and
        // answers. If it can't be started, the id reports DISCONNECTED with AUTH_FAIL.
        if (!connectionManager_.startTcpConnection(connectionId_, info_, this)) {
            notifyOnStateChange(Streamer.ConnectionState.DISCONNECTED, Streamer.Status.AUTH_FAIL);
        }
    }

    /**
     * Runs on Publish.Start and needs the format of every track the mode sends; if one is missing,
     * it fails.
     */
    private void startPublishing() {
        StreamBuffer buffer = connectionManager_.getStreamBuffer();
        StreamBuffer.VideoFormatParams video = mode_ != Streamer.Mode.AUDIO_ONLY ? buffer.getVideoFormatParams() : null;
        StreamBuffer.AudioFormatParams audio = mode_ != Streamer.Mode.VIDEO_ONLY ? buffer.getAudioFormatParams() : null;
        if ((mode_ != Streamer.Mode.AUDIO_ONLY && video == null) || (mode_ != Streamer.Mode.VIDEO_ONLY && audio == null)) {
            Log.e(TAG, "stream format unknown");
            fail(Streamer.Status.UNKNOWN_FAIL);
            return;
        }
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("duration", 0);
        if (video != null) {
            hevc_ = MediaFormat.MIMETYPE_VIDEO_HEVC.equals(video.type);
            meta.put("width", video.size.width);
            meta.put("height", video.size.height);
            meta.put("framerate", video.fps);
            // The codec id is 7 for AVC, or the hvc1 FourCC as a number for HEVC.
            meta.put("videocodecid", hevc_ ? uint(HVC1, 0, 4) : 7);
        }
        if (audio != null) {
            meta.put("audiocodecid", 10);
            meta.put("audiosamplerate", audio.sampleRate);
            meta.put("audiochannels", audio.channelCount);
            meta.put("stereo", audio.channelCount > 1);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        amfWrite(out, "@setDataFrame");
        amfWrite(out, "onMetaData");
        // Written as an ECMA array: marker 8 and the entry count, then the properties, ended as an
        // object is.
        out.write(8);
        out.write(int32(meta.size()), 0, 4);
        amfWriteProperties(out, meta);
        queueMessage(CS_DATA, MSG_DATA, streamId_, 0, out.toByteArray());
        if (audio != null) {
            // The AAC config is sent once with packet type 0 after 0xAF; frames in sendFrame use
            // 1.
            queueMessage(CS_AUDIO, MSG_AUDIO, streamId_, 0, Utils.concatenateByteArrays(new byte[]{(byte) 0xAF, 0}, audio.configBuf));
        }
        if (video != null) {
            queueMessage(CS_VIDEO, MSG_VIDEO, streamId_, 0, hevc_ ? hevcSequenceHeader(video) : avcSequenceHeader(video));
        }
        publishing_ = true;
        notifyOnStateChange(Streamer.ConnectionState.SETUP, Streamer.Status.SUCCESS);
    }

    /**
     * The profile, compatibility and level are SPS bytes 1 to 3, right after its one-byte NAL
     * header; the SPS and PPS each follow as a 16-bit length plus their bytes.
     */
    private static byte[] avcSequenceHeader(StreamBuffer.VideoFormatParams video) {
        byte[] sps = video.sps_buf;
        byte[] pps = video.pps_buf;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // key frame, sequence header, no composition time; configuration version 1, profile,
        // compatibility, level, 4-byte lengths, one SPS
        out.write(new byte[]{0x17, 0, 0, 0, 0, 1, sps[1], sps[2], sps[3], (byte) 0xFF, (byte) 0xE1}, 0, 11);
        writeNal16(out, sps);
        out.write(1);
        writeNal16(out, pps);
        return out.toByteArray();
    }

    /** Enhanced RTMP sequence start with the HEVCDecoderConfigurationRecord. */
    private static byte[] hevcSequenceHeader(StreamBuffer.VideoFormatParams video) {
        // after the two header bytes: sub-layer count and nesting, then profile_tier_level
        byte[] sps = NalUtils.h264_nal_2_rbsp(video.sps_buf);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Same layout as sendFrame's first byte: 0x80, key frame 1 shifted left by 4, packet type
        // 0.
        out.write(0x90);
        out.write(HVC1, 0, 4);
        out.write(1);
        // Twelve bytes from SPS offset 3: profile space, tier, profile, compatibility and
        // constraint flags, and level.
        out.write(sps, 3, 12);
        out.write(new byte[]{(byte) 0xF0, 0, (byte) 0xFC, (byte) 0xFD, (byte) 0xF8, (byte) 0xF8, 0, 0}, 0, 8);
        // SPS byte 2 holds sub-layers minus one in bits 1 to 3 and the nesting flag in bit 0; for
        // example, 0x01 gives one sub-layer with nesting set, and the byte written is 0x0F. The
        // low 3 means 4-byte NAL lengths.
        int subLayers = ((sps[2] >> 1) & 7) + 1;
        out.write(subLayers << 3 | (sps[2] & 1) << 2 | 3);
        out.write(3);
        byte[][] sets = {video.vps_buf, video.sps_buf, video.pps_buf};
        for (int i = 0; i < 3; i++) {
            // Each array is made of the completeness bit with NAL type 32, 33 or 34, a count of
            // one, and the unit with its 16-bit length.
            out.write(0x80 | (32 + i));
            out.write(0);
            out.write(1);
            writeNal16(out, sets[i]);
        }
        return out.toByteArray();
    }

    /**
     * Writes a 16-bit big-endian length, then the bytes; only the low 16 bits of the length are
     * kept.
     */
    private static void writeNal16(ByteArrayOutputStream out, byte[] nal) {
        out.write(nal.length >> 8);
        out.write(nal.length);
        out.write(nal, 0, nal.length);
    }

    @Override
    void sendFrame(BufferItem item, long timestampUs) {
        // Cut to whole milliseconds in an int; for example, 1,234,567 µs gives 1234.
        int ms = (int) (timestampUs / 1000);
        if (item.getMessageType() == BufferItem.FrameType.AUDIO) {
            queueMessage(CS_AUDIO, MSG_AUDIO, streamId_, ms, Utils.concatenateByteArrays(new byte[]{(byte) 0xAF, 1}, item.getData()));
            return;
        }
        // Each NAL unit from videoUnits follows with a 4-byte big-endian length, matching the
        // length size declared in both sequence headers.
        ByteArrayOutputStream out = new ByteArrayOutputStream(item.getData().length + 64);
        if (hevc_) {
            // coded frames without composition time
            out.write(0x80 | (item.isKeyFrame() ? 1 : 2) << 4 | 3);
            out.write(HVC1, 0, 4);
        } else {
            // AVC uses 0x17 for a key frame and 0x27 otherwise, then packet type 1 and a zero
            // composition time.
            out.write(item.isKeyFrame() ? 0x17 : 0x27);
            out.write(new byte[]{1, 0, 0, 0}, 0, 4);
        }
        for (byte[] nal : videoUnits(item)) {
            out.write(int32(nal.length), 0, 4);
            out.write(nal, 0, nal.length);
        }
        queueMessage(CS_VIDEO, MSG_VIDEO, streamId_, ms, out.toByteArray());
    }

    /** Queues message as chunks: a type 0 header first, type 3 headers on the continuations. */
    private void queueMessage(int csid, int type, int streamId, int timestamp, byte[] payload) {
        // Timestamps from 0xFFFFFF up put 0xFFFFFF in the 3-byte field and a 4-byte extended field
        // on every chunk of the message.
        boolean extended = timestamp >= 0xFFFFFF;
        int pos = 0;
        // The do-while means an empty payload still yields one chunk with only a header.
        do {
            // For example, a chunk size of 4096 splits 10,000 bytes into 4096, 4096 and 1808.
            int size = Math.min(RTMP_PUBLISH_CHUNK_SIZE, payload.length - pos);
            int header = (pos == 0 ? 12 : 1) + (extended ? 4 : 0);
            byte[] chunk = new byte[header + size];
            // 0xC0 marks fmt 3. The one-byte basic header fits only ids 2 to 63, which covers
            // every CS_ id.
            chunk[0] = (byte) ((pos == 0 ? 0 : 0xC0) | csid);
            if (pos == 0) {
                putUint(chunk, 1, 3, extended ? 0xFFFFFF : timestamp);
                // This is the length of the whole message, not of this chunk.
                putUint(chunk, 4, 3, payload.length);
                chunk[7] = (byte) type;
                // message stream id, little endian
                chunk[8] = (byte) streamId;
                chunk[9] = (byte) (streamId >> 8);
                chunk[10] = (byte) (streamId >> 16);
                chunk[11] = (byte) (streamId >> 24);
            }
            if (extended) {
                putUint(chunk, header - 4, 4, timestamp);
            }
            System.arraycopy(payload, pos, chunk, header, size);
            queue(chunk);
            pos += size;
        } while (pos < payload.length);
    }

    /**
     * Command layout: the name, the transaction id, the command object (null is written as AMF
     * null), then the arguments.
     */
    private void queueCommand(int streamId, String name, int transactionId, Map<String, Object> object, Object... args) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        amfWrite(out, name);
        amfWrite(out, transactionId);
        amfWrite(out, object);
        for (Object arg : args) {
            amfWrite(out, arg);
        }
        queueMessage(CS_COMMAND, MSG_COMMAND, streamId, 0, out.toByteArray());
    }

    // AMF0: number, boolean, string, object, null, strict array
    static void amfWrite(ByteArrayOutputStream out, Object v) {
        if (v == null) {
            out.write(5);
        } else if (v instanceof Number) {
            out.write(0);
            long bits = Double.doubleToLongBits(((Number) v).doubleValue());
            for (int i = 7; i >= 0; i--) {
                out.write((int) (bits >> (8 * i)));
            }
        } else if (v instanceof Boolean) {
            out.write(1);
            out.write((Boolean) v ? 1 : 0);
        } else if (v instanceof List) {
            // Strict array: marker 0x0A, a 32-bit count, then the values.
            out.write(0x0A);
            out.write(int32(((List<?>) v).size()), 0, 4);
            for (Object o : (List<?>) v) {
                amfWrite(out, o);
            }
        } else if (v instanceof Map) {
            out.write(3);
            amfWriteProperties(out, (Map<?, ?>) v);
        } else {
            out.write(2);
            amfWriteKey(out, v.toString());
        }
    }

    private static void amfWriteKey(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.write(b.length >> 8);
        out.write(b.length);
        out.write(b, 0, b.length);
    }

    /**
     * Keys have 16-bit lengths, and the list is closed by an empty key and the object-end marker
     * 9.
     */
    private static void amfWriteProperties(ByteArrayOutputStream out, Map<?, ?> map) {
        for (Map.Entry<?, ?> e : map.entrySet()) {
            amfWriteKey(out, e.getKey().toString());
            amfWrite(out, e.getValue());
        }
        out.write(new byte[]{0, 0, 9}, 0, 3);
    }

    /**
     * Decodes values until the buffer is empty; on a truncated value or an unknown marker, it
     * stops and returns what was decoded so far.
     */
    static List<Object> amfReadAll(ByteBuffer b) {
        List<Object> values = new ArrayList<>();
        try {
            while (b.hasRemaining()) {
                values.add(amfRead(b));
            }
        } catch (BufferUnderflowException | IllegalArgumentException e) {
            Log.w(TAG, "AMF0 value not understood");
        }
        return values;
    }

    /**
     * Reads one value at the buffer's position. Long string (0x0C), ECMA array (8, its count
     * skipped) and undefined (6) are handled besides the written kinds, and any other marker
     * throws IllegalArgumentException.
     */
    private static Object amfRead(ByteBuffer b) {
        int marker = b.get() & 0xFF;
        switch (marker) {
            case 0:
                return b.getDouble();
            case 1:
                return b.get() != 0;
            case 2:
                return amfString(b, b.getShort() & 0xFFFF);
            case 0x0C:
                return amfString(b, b.getInt());
            case 3:
            case 8: {
                if (marker == 8) {
                    b.getInt();
                }
                Map<String, Object> map = new LinkedHashMap<>();
                while (true) {
                    String key = amfString(b, b.getShort() & 0xFFFF);
                    // An empty key followed by 9 ends the object. The absolute get peeks at the
                    // marker, so it is consumed only in that case.
                    if (key.isEmpty() && b.get(b.position()) == 9) {
                        b.get();
                        return map;
                    }
                    map.put(key, amfRead(b));
                }
            }
            case 5:
            case 6:
                return null;
            case 0x0A: {
                List<Object> list = new ArrayList<>();
                // A count of zero or less gives an empty list.
                for (int n = b.getInt(); n > 0; n--) {
                    list.add(amfRead(b));
                }
                return list;
            }
            default:
                throw new IllegalArgumentException("AMF0 marker " + marker);
        }
    }

    private static String amfString(ByteBuffer b, int length) {
        byte[] s = new byte[length];
        b.get(s);
        return new String(s, StandardCharsets.UTF_8);
    }

    /**
     * Big-endian unsigned read of 1 to 4 bytes; 4 bytes can come out negative in an int, which is
     * why callers mask the result.
     */
    private static int uint(byte[] b, int offset, int bytes) {
        int v = 0;
        for (int i = 0; i < bytes; i++) {
            v = v << 8 | (b[offset + i] & 0xFF);
        }
        return v;
    }

    /**
     * Big-endian write of v's low bytes; higher bytes are dropped, so 3 bytes of 0x12345678 give
     * 34 56 78.
     */
    private static void putUint(byte[] b, int offset, int bytes, int v) {
        for (int i = bytes - 1; i >= 0; i--) {
            b[offset + i] = (byte) v;
            v >>= 8;
        }
    }

    private static byte[] int32(int v) {
        byte[] b = new byte[4];
        putUint(b, 0, 4, v);
        return b;
    }

    /**
     * MD5 of the UTF-8 bytes; Java platforms are required to provide MD5, so the exception path is
     * not expected.
     */
    static byte[] md5(String s) {
        try {
            return MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Two lower-case hex digits per byte.
     */
    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format(Locale.US, "%02x", x));
        }
        return sb.toString();
    }

    /**
     * Standard Base64 with no line breaks.
     */
    static String base64(byte[] b) {
        return Base64.encodeToString(b, Base64.NO_WRAP);
    }
}
