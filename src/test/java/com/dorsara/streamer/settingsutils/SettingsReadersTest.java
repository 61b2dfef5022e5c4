/*
 * Calls the settings readers directly on preferences written by the test and checks how they turn
 * stored strings and numbers into buffer sizes, milliseconds and a list of connections. Each block
 * writes its keys with commit() before the reader runs, so the reader sees them at once.
 */
package com.dorsara.streamer.settingsutils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dorsara.libstream.AudioConfig;
import com.dorsara.libstream.VideoConfig;
import com.dorsara.streamer.Connection;
import com.dorsara.streamer.ConnectionHelper;
import com.dorsara.streamer.ObjectBox;
import com.dorsara.streamer.R;

import io.objectbox.Box;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The readers' own rules, which no screen test reaches. */
@RunWith(RobolectricTestRunner.class)
public class SettingsReadersTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

    /**
     * Preference keys are string resources, so each one is resolved through the context before
     * use.
     */
    private String key(int resId) {
        return ctx.getString(resId);
    }

    @Test
    public void readersTurnStoredValuesIntoBufferItemsMillisecondsAndAConnectionLimit() {
        // The advanced screen's buffer duration is in milliseconds: 2 s of 44.1 kHz audio and 30 fps.
        prefs.edit().putBoolean(key(R.string.use_custom_buffer_duration_key), true)
                .putString(key(R.string.circular_buffer_duration_key), "2000").commit();
        VideoConfig video = new VideoConfig();
        video.fps = 30;
        // The expected count follows from the 2000 ms buffer, the 30 fps set here and a default
        // AudioConfig, so changing any of these changes it.
        assertEquals(146, Settings.maxBufferItems(ctx, new AudioConfig(), video));

        // Split recording's minutes become milliseconds.
        prefs.edit().putBoolean(key(R.string.split_record_key), true).putString(key(R.string.record_duration_key), "15").commit();
        // The stored string "15" is read as minutes: 15 × 60000 = 900000 ms.
        assertEquals(15 * 60000, MediaFileSettings.recordingIntervalMillis(ctx));

        // The connections at once: the first active ones by name, up to the stored maximum, which
        // the limit caps.
        prefs.edit().putInt(key(R.string.conn_max_key), 2).commit();
        ObjectBox.init(ctx);
        Box<Connection> box = ObjectBox.get().boxFor(Connection.class);
        box.removeAll();
        // The names go in out of order and "a" is inactive, so the result shows both the sort by
        // name and the filter. The active b, c and d cut to the maximum of 2 give b and c.
        for (String name : new String[]{"c", "a", "b", "d"}) {
            Connection connection = ConnectionHelper.newConnection(name, "rtmp://host/app/" + name);
            connection.active = !"a".equals(name);
            box.put(connection);
        }
        List<Connection> active = ConnectivitySettings.connections(ctx);
        assertEquals(2, active.size());
        assertEquals("b", active.get(0).name);
        assertEquals("c", active.get(1).name);
        // A stored 9 is read back as the conn_max_limit resource, so the limit caps whatever is
        // stored above it.
        prefs.edit().putInt(key(R.string.conn_max_key), 9).commit();
        assertEquals(ctx.getResources().getInteger(R.integer.conn_max_limit), ConnectivitySettings.connMax(ctx));
    }
}
