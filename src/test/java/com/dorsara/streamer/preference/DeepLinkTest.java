/*
 * Checks that connections, an incoming connection and encoder settings written into a grove deep
 * link come back intact after a round trip through parsing and import. The link is built with
 * DeepLinkBuilder, parsed by the DeepLink singleton and imported into freshly emptied ObjectBox
 * boxes and default shared preferences. The assertions then compare stored rows and preferences
 * with the values that went in.
 */
package com.dorsara.streamer.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.dorsara.streamer.Connection;
import com.dorsara.streamer.ConnectionHelper;
import com.dorsara.streamer.Connection_;
import com.dorsara.streamer.DeepLink;
import com.dorsara.streamer.IncomingConnection;
import com.dorsara.streamer.ObjectBox;
import com.dorsara.streamer.R;

import io.objectbox.Box;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    @Test
    public void exportedConnectionsAndSettingsComeBackOnImport() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Connection srt = ConnectionHelper.newConnection("srt one", "srt://host:9000");
        srt.passphrase = "0123456789";
        srt.srtMode = 2;
        Connection rtmp = ConnectionHelper.newConnection("rtmp two", "rtmp://host/app/key?a=b&c=d");
        rtmp.active = true;
        rtmp.username = "u";
        rtmp.auth = 3;
        IncomingConnection tb = ConnectionHelper.newIncomingConnection("talk", "srt://host:9001");
        tb.buffering = 800;
        // All three connections and the two settings go into this one builder, so a single link
        // carries everything the import is checked against.
        Uri.Builder builder = new Uri.Builder().scheme("grove").authority("set").appendPath("v1");
        DeepLinkBuilder.connToGrove(srt, builder);
        DeepLinkBuilder.connToGrove(rtmp, builder);
        DeepLinkBuilder.connToGrove(tb, builder);
        // The bitrate is given here as "96"; the assertion below expects "96000" in the audio
        // bitrate preference after import.
        builder.appendQueryParameter("enc[aud][bitrate]", "96").appendQueryParameter("enc[record][enable]", "on");

        ObjectBox.init(ctx);
        Box<Connection> box = ObjectBox.get().boxFor(Connection.class);
        // Both boxes are emptied first, so every imported row counts as new and the result text
        // can read "2 new, 0 updated".
        box.removeAll();
        ObjectBox.get().boxFor(IncomingConnection.class).removeAll();
        DeepLink deepLink = DeepLink.getInstance();
        // DeepLink is a singleton, so state parsed by an earlier test would leak in without this
        // reset.
        deepLink.reset();
        // Going through toString and Uri.parse makes the parser see the encoded link, so the rtmp
        // query "?a=b&c=d" has to survive encoding inside a parameter value.
        deepLink.parseDeepLink(Uri.parse(builder.build().toString()));
        assertTrue(deepLink.hasParsedSettings());
        assertTrue(deepLink.getImportConfirmationBody(ctx).contains("srt one, rtmp two"));
        deepLink.importSettings(ctx);

        // Sorting by name puts "rtmp two" before "srt one", so index 0 is the rtmp row and index 1
        // the srt row.
        List<Connection> rows = box.query().order(Connection_.name).build().find();
        assertEquals(2, rows.size());
        assertEquals("rtmp://host/app/key?a=b&c=d", rows.get(0).url);
        assertEquals("u", rows.get(0).username);
        assertEquals(3, rows.get(0).auth);
        assertTrue(rows.get(0).active);
        assertFalse(rows.get(1).active);
        assertEquals("0123456789", rows.get(1).passphrase);
        assertEquals(2, rows.get(1).srtMode);
        assertEquals(800, ObjectBox.get().boxFor(IncomingConnection.class).getAll().get(0).buffering);
        assertEquals("96000", PreferenceManager.getDefaultSharedPreferences(ctx).getString(ctx.getString(R.string.audio_bitrate_key), ""));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(ctx.getString(R.string.mp4rec_key), false));
        assertTrue(deepLink.getImportResultBody(ctx, true).contains("2 new, 0 updated"));
    }
}
