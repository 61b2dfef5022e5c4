/*
 * Drives SettingsActivity through its screens under Robolectric, as a user would: it opens the
 * activity, finds rows by the text they show, taps them or presses dialog buttons, and then checks
 * titles, started intents, stored preferences and the Connection rows in ObjectBox. After every
 * action the helpers run the main looper until it is idle, so fragment changes, dialogs and posted
 * work are in place before the next step. The default preferences and the connection box are the
 * state the tests share with the activity: tests seed them before open() and read them back
 * afterwards. The one-pane and two-pane layouts are reached through @Config screen qualifiers.
 */
package com.dorsara.streamer.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Range;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorsara.libstream.Streamer;
import com.dorsara.streamer.Connection;
import com.dorsara.streamer.ConnectionHelper;
import com.dorsara.streamer.Connection_;
import com.dorsara.streamer.ObjectBox;
import com.dorsara.streamer.R;
import com.dorsara.streamer.settingsutils.AudioSettings;
import com.dorsara.streamer.settingsutils.CameraSettings;
import com.dorsara.streamer.settingsutils.MediaFileSettings;
import com.dorsara.streamer.settingsutils.Settings;
import com.dorsara.streamer.settingsutils.VideoEncoderSettings;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.qrcode.QRCodeReader;

import io.objectbox.Box;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * The application context, used for resources, preferences and system services, the same ones
     * the activity under test reaches.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Tests write into these before opening the activity and read them after an action, and the
     * reset test expects them to end up empty.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    private Box<Connection> box;

    @Before
    public void setUp() {
        // ObjectBox is set up before the box is taken; the box is then emptied so row counts such
        // as the single imported connection start from zero.
        ObjectBox.init(ctx);
        box = ObjectBox.get().boxFor(Connection.class);
        box.removeAll();
    }

    private static void idle() {
        // Runs every task queued on the main looper, so fragment transactions, dialogs and posted
        // callbacks finish before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SettingsActivity open() {
        // setup() takes the activity through create, start, resume and visible, and the idle
        // afterwards lets the first pane's fragment settle.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        return activity;
    }

    /** The first view showing this text, or with clickable true the first row with it that takes taps. */
    private static View find(View view, String text, boolean clickable) {
        // contentEquals compares characters, so a styled CharSequence still matches a plain String
        // with the same text.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            View row = view;
            // With clickable set, the walk climbs from the label to the nearest ancestor that has
            // a click listener, and it gives null when the root is passed without finding one.
            // With clickable false the loop is skipped and the label itself is returned.
            while (clickable && row != null && !row.hasOnClickListeners()) {
                row = row.getParent() instanceof View ? (View) row.getParent() : null;
            }
            // A label whose row takes no taps is passed over, and the search goes on depth first
            // through the following views, so the first match in layout order wins.
            if (!clickable || (row != null && row.isClickable())) {
                return row;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, clickable);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View find(View view, String text) {
        return find(view, text, false);
    }

    /** Taps the row showing this text in the pane, as the user does. */
    private void tap(Activity activity, int pane, int textId) {
        // The row is found by its shown text, so a missing row fails with that text as the message
        // instead of a null pointer at the click.
        View row = find(activity.findViewById(pane), ctx.getString(textId), true);
        assertNotNull(ctx.getString(textId), row);
        row.performClick();
        // The idle lets the section, dialog or started activity that the click caused appear
        // before the caller checks it.
        idle();
    }

    private static AlertDialog dialog() {
        // This is the dialog shown last. press() assumes one is open and that the button exists on
        // it.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    private void addCamera(String id) {
        // The camera faces back, is Camera2 backward compatible and offers the fps ranges [15,30]
        // and [30,30]. With "none" first, the video test's item 2 is the [30,30] range.
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(cc);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[]{
                CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                new Range[]{new Range<>(15, 30), new Range<>(30, 30)});
        shadowOf(ctx.getSystemService(CameraManager.class)).addCamera(id, cc);
    }

    private String groveLink(String query) {
        // For example, groveLink("?x=1") gives the app's deep-link scheme followed by
        // "://set/v1?x=1".
        return ctx.getString(R.string.deep_link_scheme) + "://set/v1" + query;
    }

    @Test
    public void onePaneRootOpensEachSectionAndGoesBack() {
        SettingsActivity activity = open();
        // The titles are indexed by header number. In one pane, header 7 is expected to leave the
        // title at the settings root, where the two-pane test expects overlays.
        int[] titles = {R.string.pref_activity_header_connections, R.string.pref_activity_header_incoming_connections,
                R.string.pref_fragment_header_grove, R.string.pref_activity_header_video,
                R.string.pref_activity_header_audio, R.string.pref_activity_header_record,
                R.string.pref_fragment_header_display, R.string.title_activity_settings,
                R.string.pref_fragment_header_advanced_options, R.string.pref_fragment_header_help_and_support};
        // HEADERS values serve as indexes into titles and keys of HEADERS_MAP, so they must run
        // from 0 to 9.
        for (int i : SettingsActivity.HEADERS) {
            tap(activity, R.id.settings, SettingsActivity.HEADERS_MAP.get(i));
            assertEquals(ctx.getString(titles[i]), activity.getTitle().toString());
            // The section took the root's place in the pane.
            assertNull(find(activity.findViewById(R.id.settings), ctx.getString(SettingsActivity.HEADERS_MAP.get((i + 1) % 10))));
            // Up returns true while a section is open, and the idle lets the pop run before the
            // title is read again.
            assertTrue(activity.onSupportNavigateUp());
            idle();
            assertEquals(ctx.getString(R.string.title_activity_settings), activity.getTitle().toString());
        }

        // Connectivity opens from the connection section; its NDI row starts the wizard for a source.
        tap(activity, R.id.settings, R.string.pref_fragment_header_connection);
        tap(activity, R.id.settings, R.string.pref_connection_advanced_title);
        assertEquals(ctx.getString(R.string.pref_connection_advanced_title), activity.getTitle().toString());
        tap(activity, R.id.settings, R.string.new_ndi_source);
        Intent wizard = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConnectionWizard.class.getName(), wizard.getComponent().getClassName());
        assertTrue(wizard.getBooleanExtra("ndi_source", false));

        // The two ups pop Connectivity and Connection, so the activity is back at its root and
        // still alive.
        activity.onSupportNavigateUp();
        activity.onSupportNavigateUp();
        idle();
        assertFalse(activity.isFinishing());
        // Up at the root leaves the settings.
        activity.onSupportNavigateUp();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theSettingsListStartsBelowTheActionBar() {
        SettingsActivity activity = open();
        // The action bar container carries a framework id, so it is looked up by name in the
        // "android" package rather than through R.id.
        View bar = activity.getWindow().getDecorView().findViewById(ctx.getResources().getIdentifier("action_bar_container", "id", "android"));
        View first = find(activity.findViewById(R.id.settings), ctx.getString(SettingsActivity.HEADERS_MAP.get(SettingsActivity.CONNECTIONS)));
        int[] barXy = new int[2];
        int[] rowXy = new int[2];
        bar.getLocationInWindow(barXy);
        first.getLocationInWindow(rowXy);
        // The row's top must not be above the bar's bottom edge. With the bar at y 24 and height
        // 56, the first row must start at y 80 or lower.
        assertTrue(rowXy[1] + " under the bar", bar.isShown() && rowXy[1] >= barXy[1] + bar.getHeight());
    }

    @Test
    @Config(qualifiers = "sw720dp-land")
    public void twoPanesNavPanelOpensEachSection() {
        SettingsActivity activity = open();
        // In two panes a section is open from the start, and the title is that of the first one,
        // Connections.
        assertEquals(ctx.getString(R.string.pref_activity_header_connections), activity.getTitle().toString());
        int[] titles = {R.string.pref_activity_header_connections, R.string.pref_activity_header_incoming_connections,
                R.string.pref_fragment_header_grove, R.string.pref_activity_header_video,
                R.string.pref_activity_header_audio, R.string.pref_activity_header_record,
                R.string.pref_fragment_header_display, R.string.pref_fragment_header_overlays,
                R.string.pref_fragment_header_advanced_options, R.string.pref_fragment_header_help_and_support};
        // Going from the last header down, every tap opens a section other than the one shown,
        // beginning with header 9 while Connections is open.
        for (int i = titles.length - 1; i >= 0; i--) {
            tap(activity, R.id.settings_navigate, SettingsActivity.HEADERS_MAP.get(i));
            assertEquals(ctx.getString(titles[i]), activity.getTitle().toString());
            // Switching sections keeps the back stack at one entry, not one per tap, so the single
            // back press below leaves the activity.
            assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        }
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp-land")
    public void a600dpTabletTurnedUprightKeepsItsTwoPanesAndTheOpenSection() {
        // The controller is kept so that the same activity can be recreated after the
        // configuration changes.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        idle();
        tap(controller.get(), R.id.settings_navigate, SettingsActivity.HEADERS_MAP.get(SettingsActivity.VIDEO));
        // The portrait qualifiers keep a 600 dp shortest side, so the recreated activity is
        // expected to keep both panes, the open Video section and the nav list, whose header 0 is
        // still found.
        RuntimeEnvironment.setQualifiers("w600dp-h960dp-port");
        controller.recreate();
        idle();
        assertEquals(ctx.getString(R.string.pref_activity_header_video), controller.get().getTitle().toString());
        assertNotNull(find(controller.get().findViewById(R.id.settings_navigate), ctx.getString(SettingsActivity.HEADERS_MAP.get(0))));
    }

    @Test
    public void videoScreenStoresTheChosenFpsRange() {
        addCamera("0");
        addCamera("1");
        addCamera("2");
        SettingsActivity activity = open();
        tap(activity, R.id.settings, R.string.pref_fragment_header_video);
        // The list is the camera's ranges after "none".
        tap(activity, R.id.settings, R.string.fps_range_title);
        // Item 2 is the [30,30] range, since item 0 is "none" and item 1 is [15,30]. Item 0 below
        // clears the stored range back to null.
        shadowOf(dialog()).clickOnItem(2);
        idle();
        assertEquals(new Streamer.FpsRange(30, 30), CameraSettings.fpsRange(ctx));
        tap(activity, R.id.settings, R.string.fps_range_title);
        shadowOf(dialog()).clickOnItem(0);
        idle();
        assertNull(CameraSettings.fpsRange(ctx));

        tap(activity, R.id.settings, R.string.adaptive_bitrate_title);
        // The stored value for item 2 of the adaptive bitrate list is the ascending ladder.
        shadowOf(dialog()).clickOnItem(2);
        idle();
        assertEquals(Settings.ADAPTIVE_BITRATE_LADDER_ASC, Settings.adaptiveBitrate(ctx));

        // Three Camera2 cameras show the flip-set screen.
        tap(activity, R.id.settings, R.string.sub_camera_select_title);
        assertEquals(ctx.getString(R.string.pref_activity_header_select_cameras), activity.getTitle().toString());
    }

    @Test
    public void audioGainSliderAndResetStoreDecibels() {
        SettingsActivity activity = open();
        tap(activity, R.id.settings, R.string.pref_fragment_header_audio);
        // No effect switch shows for an effect the device does not list.
        assertNull(find(activity.findViewById(R.id.settings), ctx.getString(R.string.audio_fx_aec_title)));
        View row = find(activity.findViewById(R.id.settings), ctx.getString(R.string.input_gain_title));
        // The slider is looked up from the title through two parents, so this depends on how the
        // preference row nests its title and seek bar.
        SeekBar bar = ((View) row.getParent().getParent()).findViewById(android.R.id.progress);
        // setProgress from code does not end a drag, so the listener's stop-tracking call below
        // stands in for the user letting go.
        bar.setProgress(45);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        // The test's numbers fit gain = progress − 40: 45 shows +5.0 dB, and the reset to 0 dB
        // puts the bar back at 40.
        assertNotNull(find(activity.findViewById(R.id.settings), "+5.0 dB"));
        // Saved once the slider rests for 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(5f, AudioSettings.audioGainDb(ctx), 0f);

        tap(activity, R.id.settings, R.string.input_gain_reset_hint_pref_screen);
        // The reset is stored at once, with no 100 ms wait, unlike the slider.
        assertEquals(0f, AudioSettings.audioGainDb(ctx), 0f);
        assertEquals(40, bar.getProgress());
    }

    @Test
    public void recordScreenTurnsRecordingAndSplittingOn() {
        SettingsActivity activity = open();
        tap(activity, R.id.settings, R.string.pref_fragment_header_mp4rec);
        // Recording is off until its switch is tapped, so the tap below is what turns it on.
        assertFalse(MediaFileSettings.record(ctx));
        tap(activity, R.id.settings, R.string.mp4rec_title);
        assertTrue(MediaFileSettings.record(ctx));

        // Splitting is switched on first, then the duration is typed in minutes: "5" is stored as
        // 5 × 60000 = 300000 ms.
        tap(activity, R.id.settings, R.string.split_record_title);
        tap(activity, R.id.settings, R.string.record_duration_title);
        ((TextView) dialog().findViewById(android.R.id.edit)).setText("5");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(5 * 60000, MediaFileSettings.recordingIntervalMillis(ctx));
    }

    @Test
    public void supportResetClearsSettingsAndDeactivatesConnections() {
        // One active connection and one set preference give the reset something to clear and
        // something to deactivate.
        Connection conn = ConnectionHelper.newConnection("one", "rtmp://host/app/key");
        conn.active = true;
        box.put(conn);
        prefs.edit().putBoolean(ctx.getString(R.string.mp4rec_key), true).commit();
        SettingsActivity activity = open();
        tap(activity, R.id.settings, R.string.pref_fragment_header_help_and_support);
        tap(activity, R.id.settings, R.string.pref_about_us);
        // The version line is the version resource filled with the values this test expects, so it
        // must be changed together with them.
        assertEquals(ctx.getString(R.string.version, "1.1.33", 284),
                ((TextView) dialog().findViewById(R.id.version)).getText().toString());
        // The about dialog may still be open here; press() works on the newest dialog, which is
        // the reset confirmation.
        tap(activity, R.id.settings, R.string.reset_app_settings);
        press(DialogInterface.BUTTON_POSITIVE);

        // After the reset no preference is left, the connection row is kept but inactive, and the
        // activity quits with RESULT_QUIT for its caller.
        assertTrue(prefs.getAll().isEmpty());
        assertFalse(box.getAll().get(0).active);
        assertTrue(activity.isFinishing());
        assertEquals(SettingsActivity.RESULT_QUIT, shadowOf(activity).getResultCode());
    }

    @Test
    public void groveLinkFromClipboardImportsAndBadLinksAreRefused() {
        String link = groveLink("?conn[][url]=srt%3A%2F%2Fhost%3A9000&conn[][name]=srt%20one&conn[][srtmode]=l"
                + "&enc[vid][keyframe]=3&enc[record][enable]=on");
        // The link is on the clipboard before the activity opens, and the import dialog is
        // expected to come up already filled with it.
        ctx.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("link", link));
        SettingsActivity activity = open();
        tap(activity, R.id.settings, R.string.pref_fragment_header_grove);
        tap(activity, R.id.settings, R.string.import_grove);
        assertEquals(link, ((TextView) dialog().findViewById(R.id.editUrl)).getText().toString());
        // The first press accepts the URL dialog, and the next one confirms the import.
        press(DialogInterface.BUTTON_POSITIVE);
        // Confirmation, then the result: a plain line for the connection and one for the settings.
        press(DialogInterface.BUTTON_POSITIVE);
        String result = shadowOf(dialog()).getMessage().toString();
        // The result message is expected to hold two plain lines, and the check for "<" rules out
        // markup left in the text.
        assertEquals(result, 2, result.split("\n").length);
        assertFalse(result, result.contains("<"));
        press(DialogInterface.BUTTON_POSITIVE);
        List<Connection> rows = box.getAll();
        assertEquals(1, rows.size());
        assertEquals("srt one", rows.get(0).name);
        assertEquals(1, rows.get(0).srtMode);
        assertEquals(3, VideoEncoderSettings.keyFrameInterval(ctx));
        assertTrue(MediaFileSettings.recordOn(ctx));

        // A scanned link without settings, and pasted text that is no grove link, are refused.
        activity.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", groveLink("?x=1")));
        idle();
        assertEquals(ctx.getString(R.string.settings_import_failed), shadowOf(dialog()).getMessage().toString());
        tap(activity, R.id.settings, R.string.import_grove);
        ((TextView) dialog().findViewById(R.id.editUrl)).setText("set/v1?conn[][url]=srt://h:1");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(ctx.getString(R.string.settings_import_failed), shadowOf(dialog()).getMessage().toString());
        assertEquals(1, box.count());
    }

    @Test
    @Config(qualifiers = "w240dp-h240dp")
    public void exportedLinkOfTwoConnectionsImportsTheSameRows() throws Exception {
        addCamera("0");
        Connection srt = ConnectionHelper.newConnection("a srt", "srt://host:9000");
        // The SRT row sets a passphrase, mode 2 and active, and the RTMP row sets credentials and
        // stays inactive, so the round trip covers every field compared at the end.
        srt.passphrase = "0123456789";
        srt.srtMode = 2;
        srt.active = true;
        Connection rtmp = ConnectionHelper.newConnection("b rtmp", "rtmp://host/app/key");
        rtmp.username = "u";
        rtmp.password = "p";
        box.put(srt, rtmp);
        // These two preferences are expected in the link as enc[vid][liveRotation]=lock and
        // enc[vid][background]=1.
        prefs.edit().putString(ctx.getString(R.string.live_rotation_mode_key), ctx.getString(R.string.live_rotation_value_lock))
                .putBoolean(ctx.getString(R.string.foreground_service_key), true).commit();

        SettingsActivity activity = open();
        tap(activity, R.id.settings, R.string.pref_fragment_header_grove);
        tap(activity, R.id.settings, R.string.export_grove);
        // The export screen comes only as a started Intent, so the test builds that activity
        // itself from the same Intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ExportGroveActivity export = Robolectric.buildActivity(ExportGroveActivity.class, intent).setup().get();
        // A frame lays the screen out and sizes the QR code.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        ListView table = export.findViewById(R.id.items_table);
        // Tapping row 0 marks one connection, and the mark button then marks the rest, which turns
        // its label to "unmark all".
        table.performItemClick(table.getChildAt(0), 0, 0);
        // Marks the inactive connection too.
        export.findViewById(R.id.btn_mark).performClick();
        assertEquals(ctx.getString(R.string.unmark_all), ((TextView) export.findViewById(R.id.btn_mark)).getText().toString());
        TextView linkText = export.findViewById(R.id.link_text);
        String link = linkText.getText().toString();
        Uri uri = Uri.parse(link);
        assertEquals("lock", uri.getQueryParameter("enc[vid][liveRotation]"));
        assertEquals("1", uri.getQueryParameter("enc[vid][background]"));

        // The QR code holds the link (its matrix is wider than the small view).
        Bitmap qr = ((BitmapDrawable) ((ImageView) export.findViewById(R.id.qr_image)).getDrawable()).getBitmap();
        // The pixels are read as ARGB ints and decoded with ZXing. PURE_BARCODE fits because the
        // bitmap holds only the code, with no picture around it.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        assertEquals(link, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels))),
                Map.of(DecodeHintType.PURE_BARCODE, true)).getText());

        // Tapping the link copies it; the grove import takes it from the clipboard.
        linkText.performClick();
        // The rows are dropped so that the import below must rebuild them from the copied link
        // alone.
        box.removeAll();
        tap(activity, R.id.settings, R.string.import_grove);
        // The two presses accept the URL dialog, filled from the clipboard, and then the
        // confirmation.
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        // Ordering by name puts "a srt" before "b rtmp", matching the order of the before array.
        List<Connection> rows = box.query().order(Connection_.name).build().find();
        assertEquals(2, rows.size());
        Connection[] before = {srt, rtmp};
        for (int i = 0; i < 2; i++) {
            assertEquals(before[i].name, rows.get(i).name);
            assertEquals(before[i].url, rows.get(i).url);
            assertEquals(before[i].active, rows.get(i).active);
            assertEquals(before[i].username, rows.get(i).username);
            assertEquals(before[i].password, rows.get(i).password);
            assertEquals(before[i].passphrase, rows.get(i).passphrase);
            assertEquals(before[i].srtMode, rows.get(i).srtMode);
            assertEquals(before[i].mode, rows.get(i).mode);
        }
    }
}
