/*
 * Checks how stored connection rows become the streaming library's configs, one per scheme, and
 * that UriResult refuses malformed URLs with an error Formatter can put into words. Rows are built
 * the way the wizard saves them: the URL goes through UriResult.parseUri and then
 * ConnectionHelper.newConnection. The conversions read some defaults, such as the idle timeout,
 * from shared preferences.
 */
package com.dorsara.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.preference.PreferenceManager;

import com.dorsara.libcommon.UriResult;
import com.dorsara.libstream.ConnectionConfig;
import com.dorsara.libstream.NdiConfig;
import com.dorsara.libstream.RistConfig;
import com.dorsara.libstream.SrtConfig;
import com.dorsara.libstream.Streamer;

import java.net.URISyntaxException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectionHelperTest {

    /** A row as the wizard saves it: the URL checked by UriResult, then ConnectionHelper's row. */
    private static Connection row(String url) {
        UriResult result = UriResult.parseUri(url, false);
        assertEquals(url, result.uri);
        Connection connection = ConnectionHelper.newConnection("name", result.uri);
        // A new row starts with an empty json, not null.
        assertEquals("", connection.json);
        return connection;
    }

    @Test
    public void rowsBecomeTheConfigOfTheirScheme() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The connectivity screen's seek bar stores the idle timeout as an int of seconds.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putInt(ctx.getString(R.string.conn_timeout_idle_key), 7).commit();

        Connection rtmp = row("rtmp://host:1935/live/key");
        rtmp.username = "user";
        rtmp.auth = Streamer.Auth.RTMP.ordinal();
        rtmp.mode = Streamer.Mode.AUDIO_ONLY.ordinal();
        ConnectionConfig rtmpConfig = ConnectionHelper.toConnectionConfig(rtmp, ctx);
        assertEquals("rtmp://host:1935/live/key", rtmpConfig.uri);
        assertEquals(Streamer.Auth.RTMP, rtmpConfig.auth);
        assertEquals(Streamer.Mode.AUDIO_ONLY, rtmpConfig.mode);
        assertEquals("user", rtmpConfig.username);
        // The preference holds seconds and the config holds milliseconds: 7 becomes 7000.
        assertEquals(7000, rtmpConfig.idleTimeout);
        assertTrue(UriResult.parseUri("rtsps://u:p@host/cam", false).isRtsp());

        Connection srt = row("srt://[::1]:9000");
        srt.passphrase = "0123456789";
        srt.pbkeylen = 32;
        srt.maxbw = 5000;
        SrtConfig srtConfig = ConnectionHelper.toSrtConfig(srt, ctx);
        // The brackets of an IPv6 literal are stripped from host.
        assertEquals("::1", srtConfig.host);
        assertEquals(9000, srtConfig.port);
        // 2000 is the latency the config gets when the row sets none.
        assertEquals(2000, srtConfig.latency);
        assertEquals(32, srtConfig.pbkeylen);
        // A maxbw of 5000 counts as low; a row that sets none does not, as the listener row below
        // shows.
        assertTrue(ConnectionHelper.isMaxbwLow(srtConfig));
        SrtConfig listener = ConnectionHelper.toSrtConfig(row("srt://:9001"), ctx);
        // With no host before the port, host is an empty string, not null.
        assertEquals("", listener.host);
        assertEquals(9001, listener.port);
        assertNull(listener.passphrase);
        assertFalse(ConnectionHelper.isMaxbwLow(listener));

        Connection rist = row("rist://10.0.0.1:5000?aes-type=128");
        rist.ristProfile = RistConfig.RistProfile.SIMPLE.ordinal();
        RistConfig ristConfig = ConnectionHelper.toRistConfig(rist);
        assertEquals(RistConfig.RistProfile.SIMPLE, ristConfig.profile);
        // The URL is passed whole, query included, rather than split into fields.
        assertEquals(rist.url, ristConfig.uri);

        Connection ndi = row("ndi://");
        ndi.name = "";
        ndi.metadata = "<a/>";
        NdiConfig ndiConfig = ConnectionHelper.toNdiConfig(ndi, ctx);
        // An empty row name is replaced by some non-empty name; which one is not checked.
        assertFalse(ndiConfig.name.isEmpty());
        assertNull(ndiConfig.json);
        assertEquals("<a/>", ndiConfig.metadata);
    }

    @Test
    public void malformedUrlsAreRefusedWithTheirMessage() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Despite the surrounding spaces, the error reported is the missing port, and Formatter
        // words it as the missing_port string.
        UriResult noPort = UriResult.parseUri(" srt://host ", false);
        assertNull(noPort.uri);
        assertEquals(ctx.getString(R.string.missing_port), Formatter.getMessage(ctx, noPort));
        assertEquals(UriResult.Error.INVALID_URI, UriResult.parseUri("rtmp://host/live/my key", false).error);
        assertEquals(UriResult.Error.MISSING_APP_STREAM, UriResult.parseUri("rtmp://host/live", false).error);
        assertEquals(UriResult.Error.USERINFO_FOUND, UriResult.parseUri("rtmp://u:p@host/live/key", false).error);
        assertEquals(UriResult.Error.UNSUPPORTED_TALKBACK_SCHEME, UriResult.parseUri("rist://host:5000", true).error);
        assertEquals(UriResult.Error.MISSING_SCHEME, UriResult.parseUri("host/live/key", false).error);

        // newConnection does no checking, so a URL with a space reaches toSrtConfig, which throws
        // URISyntaxException.
        Connection broken = ConnectionHelper.newConnection("b", "srt://host:9000/x y");
        try {
            ConnectionHelper.toSrtConfig(broken, ctx);
            fail("malformed URL accepted");
        } catch (URISyntaxException expected) {
            // the main screen skips such a connection
        }
    }
}
