/*
 * Robolectric tests for the image and web layer settings screens, driven through SettingsActivity
 * with the click, answer, row and str helpers from ConnectionScreensTest. Each test starts from
 * empty ObjectBox layer boxes, works the screens as a user would, and checks the stored
 * ImageLayerConfig or WebLayerConfig rows after each step. The image tests also check that stale
 * standby ids are dropped, that picked files are named after their last path segment, and that a
 * bulk delete works. A local HttpServer and a registered content stream feed the "test all layers"
 * check and the overlay preview, and the web test checks the cap on active web layers.
 */
package com.dorsara.streamer.preference;

import static com.dorsara.streamer.preference.ConnectionScreensTest.answer;
import static com.dorsara.streamer.preference.ConnectionScreensTest.click;
import static com.dorsara.streamer.preference.ConnectionScreensTest.openSection;
import static com.dorsara.streamer.preference.ConnectionScreensTest.row;
import static com.dorsara.streamer.preference.ConnectionScreensTest.str;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;

import com.dorsara.streamer.ImageLayerConfig;
import com.dorsara.streamer.ObjectBox;
import com.dorsara.streamer.R;
import com.dorsara.streamer.WebLayerConfig;
import com.dorsara.streamer.overlay.OverlayPreviewActivity;
import com.sun.net.httpserver.HttpServer;

import io.objectbox.Box;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The image and web layer screens, opened from SettingsActivity's overlays section. */
@RunWith(RobolectricTestRunner.class)
public class LayerScreensTest {
    /**
     * Both boxes are emptied before each test, so positional reads such as getAll().get(1) refer
     * to rows made in that test.
     */
    private Box<ImageLayerConfig> mBox;
    private Box<WebLayerConfig> mWeb;

    @Before
    public void setUp() {
        ObjectBox.init(RuntimeEnvironment.getApplication());
        mBox = ObjectBox.get().boxFor(ImageLayerConfig.class);
        mWeb = ObjectBox.get().boxFor(WebLayerConfig.class);
        mBox.removeAll();
        mWeb.removeAll();
    }

    /**
     * Opens the overlays section first, then the list whose title resource is given, leaving the
     * controller's activity on that list.
     */
    private static ActivityController<SettingsActivity> openLayers(int list) {
        ActivityController<SettingsActivity> controller = openSection(R.string.pref_fragment_header_overlays);
        click(controller.get(), str(list), false);
        return controller;
    }

    /**
     * Idling the main looper runs work the click posted, such as saving and closing the editor,
     * before the caller asserts.
     */
    private static void pressButton(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static ImageLayerConfig layer(String name, String url, boolean active) {
        ImageLayerConfig layer = new ImageLayerConfig();
        layer.name = name;
        layer.url = url;
        layer.active = active;
        return layer;
    }

    @Test
    public void imageLayersAddEditActivateDelete() {
        ImageLayerConfig old = layer("old", "http://host/old.png", false);
        mBox.put(old);
        String standbyKey = str(R.string.layers_standby_list_key);
        // "999" matches no stored layer, while old's id does, so opening the screen is expected to
        // drop only the unmatched entry.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putStringSet(standbyKey, Set.of(Long.toString(old.id), "999")).commit();
        ActivityController<SettingsActivity> settings = openLayers(R.string.pref_fragment_header_image);
        SettingsActivity activity = settings.get();
        // Only the stale id leaves the standby selection.
        assertEquals(Set.of(Long.toString(old.id)), PreferenceManager.getDefaultSharedPreferences(activity)
                .getStringSet(standbyKey, null));

        click(activity, str(R.string.pref_add_layer_title), false);
        click(activity, str(R.string.layer_url_title), false);
        answer("https://host/logo.png");
        click(activity, str(R.string.layer_name_title), false);
        answer("Logo");
        click(activity, str(R.string.layer_active_title), false);
        click(activity, str(R.string.layer_position_title), false);
        // Item 4 of the position dialog is expected to give a horizontal position of 0.5, as
        // asserted below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        pressButton(activity, R.id.layer_save_button);
        // Index 0 is "old", so the layer just saved is at index 1; it gets zIndex 1 and the next
        // one zIndex 2.
        ImageLayerConfig logo = mBox.getAll().get(1);
        assertEquals("Logo", logo.name);
        assertEquals("https://host/logo.png", logo.url);
        assertTrue(logo.active);
        assertEquals(0.5f, logo.displayPosX, 0.001f);
        assertEquals(1, logo.zIndex);

        // A file from the picker, named after it.
        click(activity, str(R.string.pref_add_layer_title), false);
        click(activity, str(R.string.layer_select_file_title), false);
        // The file button is expected to start a document picker for a result; the picked content
        // uri is then handed back as if the user chose it.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.example.files/pictures/frame.png")));
        pressButton(activity, R.id.layer_save_button);
        ImageLayerConfig frame = mBox.getAll().get(2);
        // The name comes from the picked uri's last segment, and the layer stays off because
        // nothing switched it on, unlike Logo.
        assertEquals("frame.png", frame.name);
        assertFalse(frame.active);
        assertEquals(2, frame.zIndex);

        // A click with false on a layer row switches it on, as the next line shows; with true it
        // opens that layer in the editor, where fields are changed before saving.
        click(activity, "frame.png", false);
        assertTrue(mBox.get(frame.id).active);
        click(activity, "Logo", true);
        click(activity, str(R.string.layer_periodic_refresh_title), false);
        click(activity, str(R.string.layer_periodic_refresh_interval_title), false);
        // Entering "-" as the refresh interval is expected to be stored as 0.
        answer("-");
        // Inside the editor the name field's row is found by its current text "Logo".
        click(activity, "Logo", false);
        answer("Logo 2");
        pressButton(activity, R.id.layer_save_button);
        assertEquals("Logo 2", mBox.get(logo.id).name);
        assertEquals(0, mBox.get(logo.id).updateInterval);

        click(activity, "frame.png", true);
        pressButton(activity, R.id.layer_delete_button);
        // Confirms the delete dialog; afterwards both the stored row and its list row must be
        // gone.
        answer(null);
        assertNull(mBox.get(frame.id));
        assertNull(row(activity, "frame.png"));

        click(activity, str(R.string.pref_layer_manager_title), false);
        // In the manager, delete-multiple with mark-all removes every layer; with none left the
        // delete-multiple row is disabled.
        click(activity, str(R.string.delete_multiple), false);
        click(activity, str(R.string.mark_all), false);
        click(activity, str(R.string.delete), false);
        answer(null);
        assertEquals(0, mBox.count());
        assertFalse(row(activity, str(R.string.delete_multiple)).isEnabled());
    }

    @Test
    public void testsAllLayersAndPreviewsThem() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // One 40x20 PNG serves both the HTTP server and the content uri, so the preview's size
        // math below can use 40 and 20 for either image.
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] image = png.toByteArray();
        // A copy-on-write list is used because the server handler adds to it on its own thread
        // while the test thread reads it.
        List<String> conditional = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, which is read back when the base URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String tag = exchange.getRequestHeaders().getFirst("If-None-Match");
            // Any request carrying If-None-Match gets a 304 whatever its path, and its tag is
            // recorded to count conditional requests.
            if (tag != null) {
                conditional.add(tag);
                exchange.sendResponseHeaders(304, -1);
            } else if (exchange.getRequestURI().getPath().equals("/logo.png")) {
                exchange.getResponseHeaders().add("Content-Type", "image/png");
                exchange.getResponseHeaders().add("ETag", "\"v1\"");
                exchange.sendResponseHeaders(200, image.length);
                exchange.getResponseBody().write(image);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Uri file = Uri.parse("content://com.example.files/pictures/frame.png");
            // Registering a stream for the content uri lets the frame layer be read without a real
            // file provider.
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                    .registerInputStreamSupplier(file, () -> new ByteArrayInputStream(image));
            ImageLayerConfig logo = layer("logo", base + "/logo.png", true);
            // Half size at position (1, 1) should put the logo in the bottom-right corner of the
            // preview, checked through its margins below.
            logo.displaySize = 0.5f;
            logo.displayPosX = 1;
            logo.displayPosY = 1;
            mBox.put(logo, layer("gone", base + "/gone.png", true), layer("frame", file.toString(), true),
                    layer("off", base + "/off.png", false));
            ActivityController<SettingsActivity> settings = openLayers(R.string.pref_fragment_header_image);
            String result = testAll(settings.get());
            assertTrue(result, result.contains(str(R.string.layer_test_success, base + "/logo.png")));
            assertTrue(result, result.contains(str(R.string.layer_test_success, file.toString())));
            assertTrue(result, result.contains(str(R.string.layer_test_error, base + "/gone.png",
                    str(R.string.layer_error_server_status, 404))));
            // The inactive "off" layer must be skipped entirely by the check.
            assertFalse(result, result.contains("off.png"));
            // The ETag from the first fetch is stored on the layer for the next, conditional
            // request.
            assertEquals("\"v1\"", mBox.get(logo.id).httpEtag);

            // Back on the screen the images are read again: the server is asked whether its changed.
            settings.pause().resume();
            result = testAll(settings.get());
            assertTrue(result, result.contains(str(R.string.layer_test_success, base + "/logo.png")));
            assertTrue(result, result.contains(str(R.string.layer_test_success, file.toString())));
            // Only the logo has a stored ETag, so exactly one conditional request with "v1" is
            // expected across both runs.
            assertEquals(List.of("\"v1\""), conditional);

            click(settings.get(), str(R.string.layers_preview_title), false);
            Intent intent = shadowOf(settings.get()).getNextStartedActivityForResult().intent;
            OverlayPreviewActivity preview = Robolectric.buildActivity(OverlayPreviewActivity.class, intent).setup().get();
            FrameLayout frame = preview.findViewById(android.R.id.content);
            // The content view's first child is the frame that holds the layer views.
            frame = (FrameLayout) frame.getChildAt(0);
            // Loading runs in the background, so this polls for up to 5 s (100 x 50 ms) until the
            // two loaded layers, logo and frame, appear; gone failed its check.
            for (int i = 0; i < 100 && frame.getChildCount() < 2; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            assertEquals(2, frame.getChildCount());
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) frame.getChildAt(0).getLayoutParams();
            // The scale is the smaller of the width and height fits for half the preview; for a
            // 320x480 frame that is min(4, 12) = 4, so the width is 160.
            int width = Math.round(Math.min(frame.getWidth() * 0.5f / 40, frame.getHeight() * 0.5f / 20) * 40);
            assertEquals(width, params.width);
            // Position (1, 1) leaves margins equal to the free space, so the image sits flush
            // right and flush bottom.
            assertEquals(frame.getWidth() - params.width, params.leftMargin);
            assertEquals(frame.getHeight() - params.height, params.topMargin);
        } finally {
            // Stopping in finally releases the port even when an assertion fails.
            server.stop(0);
        }
    }

    /** Runs "test all layers" and returns what its dialog reports. */
    private static String testAll(Activity activity) throws InterruptedException {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        click(activity, str(R.string.layers_check_title), false);
        // Polls for up to 10 s (200 x 50 ms) until a dialog other than the one shown before
        // appears, then returns that dialog's message.
        for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() == before; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void webLayersAddEditCapDelete() {
        // Filling WEB_MAX active web layers puts the screen at its cap before a new one is added.
        for (int i = 1; i <= PreferenceFragmentImageLayerWeb.WEB_MAX; i++) {
            WebLayerConfig web = new WebLayerConfig();
            web.name = "w" + i;
            web.url = "https://host/" + i;
            web.active = true;
            mWeb.put(web);
        }
        ActivityController<SettingsActivity> settings = openLayers(R.string.pref_fragment_header_web);
        SettingsActivity activity = settings.get();
        click(activity, str(R.string.pref_add_weblayer_title), false);
        click(activity, str(R.string.layer_url_title), false);
        answer("https://example.com/page");
        pressButton(activity, R.id.layer_save_button);
        // The new page comes after the WEB_MAX rows made above; it is named after the URL's host,
        // starts off and defaults to width 1280.
        WebLayerConfig page = mWeb.getAll().get(PreferenceFragmentImageLayerWeb.WEB_MAX);
        assertEquals("example.com", page.name);
        assertFalse(page.active);
        assertEquals(1280, page.width);
        assertEquals(1, page.zIndex);

        // At the cap the new layer can't be switched on until another is switched off.
        assertFalse(row(activity, "example.com").isEnabled());
        click(activity, "w1", false);
        click(activity, "example.com", false);
        assertTrue(mWeb.get(page.id).active);
        assertFalse(row(activity, "w1").isEnabled());

        click(activity, "example.com", true);
        click(activity, str(R.string.weblayer_width_title), false);
        answer("640");
        pressButton(activity, R.id.layer_save_button);
        assertEquals(640, mWeb.get(page.id).width);
        // Saving an edit to the width keeps the layer active.
        assertTrue(mWeb.get(page.id).active);

        click(activity, str(R.string.pref_weblayer_manager_title), false);
        click(activity, str(R.string.delete_multiple), false);
        click(activity, str(R.string.mark_all), false);
        // Unmarking w2 after mark-all leaves it as the only layer the delete spares.
        click(activity, "w2", false);
        click(activity, str(R.string.delete), false);
        answer(null);
        assertEquals(1, mWeb.count());
        assertEquals("w2", mWeb.getAll().get(0).name);
    }
}
