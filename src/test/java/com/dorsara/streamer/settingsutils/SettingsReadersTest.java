package com.dorsara.streamer.settingsutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dorsara.libcommon.CameraInfo;
import com.dorsara.libstream.AudioConfig;
import com.dorsara.libstream.Streamer;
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

@RunWith(RobolectricTestRunner.class)
public class SettingsReadersTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

    private String key(int resId) {
        return ctx.getString(resId);
    }

    @Test
    public void videoReadersTakeWhatTheVideoScreenStores() {
        assertEquals(new Streamer.Size(1920, 1080), CameraSettings.videoSize(ctx));
        assertNull(CameraSettings.fpsRange(ctx));
        // PreferenceFragmentVideo writes the chosen size and fps range as ints.
        prefs.edit().putInt(key(R.string.stream_width), 1280).putInt(key(R.string.stream_height), 720)
                .putInt(key(R.string.fps_range_min_key), 24).putInt(key(R.string.fps_range_max_key), 24)
                .putString(key(R.string.concurrent_cam_video_size_key), "720").commit();
        CameraInfo camera = new CameraInfo("0");
        camera.recordSizes.add(new Streamer.Size(1920, 1080));
        camera.recordSizes.add(new Streamer.Size(960, 540));
        assertEquals(new Streamer.Size(1280, 720), CameraSettings.videoSize(ctx));
        assertEquals(new Streamer.Size(960, 540), CameraSettings.getVideoSize(ctx, camera));
        assertEquals(new Streamer.FpsRange(24, 24), CameraSettings.fpsRange(ctx));
        assertEquals(30f, VideoEncoderSettings.fps(ctx, camera), 0f);
        camera.fpsRanges.add(new Streamer.FpsRange(24, 24));
        assertEquals(24f, VideoEncoderSettings.fps(ctx, camera), 0f);
        assertEquals(new Streamer.Size(1280, 720), ConcurrentCameraSettings.videoSize(ctx));

        // SEI timecode is off by default, and the NTP server then is empty; on, the default
        // server applies until one is stored.
        assertEquals(VideoConfig.SeiDataType.NONE, VideoEncoderSettings.newVideoConfig(ctx, new Streamer.Size(1280, 720), 30).seiData);
        assertEquals("", Settings.ntpServer(ctx));
        prefs.edit().putBoolean(key(R.string.metadata_sei_timecode_key), true)
                .putBoolean(key(R.string.full_screen_preview_key), true).commit();
        assertEquals(ctx.getString(R.string.metadata_ntp_server_default), Settings.ntpServer(ctx));
        assertTrue(Settings.fullScreenPreview(ctx));

        // The advanced screen's buffer duration is in milliseconds: 2 s of 44.1 kHz audio and 30 fps.
        prefs.edit().putBoolean(key(R.string.use_custom_buffer_duration_key), true)
                .putString(key(R.string.circular_buffer_duration_key), "2000").commit();
        VideoConfig video = new VideoConfig();
        video.fps = 30;
        assertEquals(146, Settings.maxBufferItems(ctx, new AudioConfig(), video));
    }

    @Test
    public void recordAndConnectivityReadersTakeWhatTheirScreensStore() {
        assertEquals(0, MediaFileSettings.recordingIntervalMillis(ctx));
        prefs.edit().putBoolean(key(R.string.split_record_key), true)
                .putString(key(R.string.record_duration_key), "15").commit();
        assertEquals(15 * 60000, MediaFileSettings.recordingIntervalMillis(ctx));
        assertNull(MediaFileSettings.videoSize(ctx));
        assertFalse(MediaFileSettings.record(ctx));

        // The audio screen's microphone direction reaches the capture's config; "follow camera"
        // is left to the streamer's setup, which knows the camera.
        prefs.edit().putString(key(R.string.microphone_direction_key), key(R.string.microphone_direction_value_away_from_user)).commit();
        assertEquals(2, AudioSettings.newAudioConfig(ctx).microphoneDirection);
        prefs.edit().putString(key(R.string.microphone_direction_key), key(R.string.microphone_direction_value_follow_camera)).commit();
        assertEquals(-1, AudioSettings.newAudioConfig(ctx).microphoneDirection);

        // The connectivity screen's seek bars store ints; the limit caps the stored maximum.
        prefs.edit().putInt(key(R.string.conn_max_key), 2).putInt(key(R.string.reconnect_timeout_key), 4)
                .putBoolean(key(R.string.bypass_connectivity_manager_key), true).commit();
        assertEquals(2, ConnectivitySettings.connMax(ctx));
        assertEquals(4000, ConnectivitySettings.retryTimeoutMs(ctx));
        ObjectBox.init(ctx);
        Box<Connection> box = ObjectBox.get().boxFor(Connection.class);
        box.removeAll();
        for (String name : new String[]{"c", "a", "b", "d"}) {
            Connection connection = ConnectionHelper.newConnection(name, "rtmp://host/app/" + name);
            connection.active = !"d".equals(name);
            box.put(connection);
        }
        List<Connection> active = ConnectivitySettings.connections(ctx);
        assertEquals(2, active.size());
        assertEquals("a", active.get(0).name);
        assertEquals("b", active.get(1).name);
        prefs.edit().putInt(key(R.string.conn_max_key), 9).commit();
        assertEquals(ctx.getResources().getInteger(R.integer.conn_max_limit), ConnectivitySettings.connMax(ctx));
    }
}
