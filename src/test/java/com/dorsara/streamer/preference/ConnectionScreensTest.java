/*
 * Tests the screens for outgoing and talkback connections, and the connection wizard, against the
 * ObjectBox store, which setUp empties. The static helpers find settings rows by their visible
 * text, click them, and answer the latest AlertDialog. openWizard and closeWizard pass control
 * between SettingsActivity and the wizard. openWizard builds the wizard from the intent the
 * settings started for a result; closeWizard feeds a result back and restarts the settings. The
 * main looper is idled after each step so that fragment changes and posted work are done before
 * the next lookup. Assertions read the stored entities through mBox and mIncoming.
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
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorsara.libstream.RistConfig;
import com.dorsara.libstream.Streamer;
import com.dorsara.streamer.Connection;
import com.dorsara.streamer.ConnectionHelper;
import com.dorsara.streamer.Connection_;
import com.dorsara.streamer.IncomingConnection;
import com.dorsara.streamer.ObjectBox;
import com.dorsara.streamer.R;

import io.objectbox.Box;
import io.objectbox.query.QueryBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The connection and talkback screens, opened from SettingsActivity, and the wizard. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionScreensTest {
    private Box<Connection> mBox;
    private Box<IncomingConnection> mIncoming;

    @Before
    public void setUp() {
        // The store must be initialised before any box is fetched.
        ObjectBox.init(RuntimeEnvironment.getApplication());
        mBox = ObjectBox.get().boxFor(Connection.class);
        mIncoming = ObjectBox.get().boxFor(IncomingConnection.class);
        // Both boxes start empty, so counts and queries see only what the test adds.
        mBox.removeAll();
        mIncoming.removeAll();
    }

    static String str(int id, Object... args) {
        // Fills format arguments, as for delete_connection, whose title includes the connection's
        // name.
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** SettingsActivity with one of its sections (a row of the root list) open. */
    static ActivityController<SettingsActivity> openSection(int header) {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Lets the root list finish showing before one of its rows is looked up.
        ShadowLooper.idleMainLooper();
        click(controller.get(), str(header), false);
        return controller;
    }

    /** The settings row showing this text (title or summary), or null. */
    static View row(Activity activity, String text) {
        // find() returns the TextView itself. The climb goes up to the nearest ancestor with a
        // click listener, the whole row, which is what responds to clicks.
        View view = find(activity.findViewById(R.id.settings), text);
        while (view != null && !view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        return view;
    }

    static void click(Activity activity, String text, boolean longPress) {
        View row = row(activity, text);
        // Fails with the missing text in the message rather than a NullPointerException.
        assertNotNull("no row " + text, row);
        if (longPress) {
            row.performLongClick();
        } else {
            row.performClick();
        }
        // Idled so that the click's dialogs and fragment changes exist before the next lookup.
        ShadowLooper.idleMainLooper();
    }

    static View find(View view, String text) {
        // Matches the whole text and only views actually shown, so rows of a fragment covered by
        // another are skipped. The first match in depth-first order wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Answers the open dialog: types text into its field (when given), then presses OK / yes. */
    static void answer(String text) {
        // Always the most recently shown dialog. With text null only the button is pressed, as for
        // delete confirmations.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (text != null) {
            ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        }
        // OK in edit dialogs, yes in confirmations.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Clicks the row that opens the wizard and starts it as asked, the settings stopped behind it. */
    static ConnectionWizard openWizard(ActivityController<SettingsActivity> controller, String row) {
        click(controller.get(), row, false);
        // The wizard is built from the intent the row started for a result, so it gets whatever
        // extras the row set.
        Intent intent = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        // Paused and stopped as when the wizard covers the settings.
        controller.pause().stop();
        ConnectionWizard wizard = Robolectric.buildActivity(ConnectionWizard.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return wizard;
    }

    /** Back from the finished wizard: its result, then the settings screen again. */
    static void closeWizard(ActivityController<SettingsActivity> controller, ConnectionWizard wizard) {
        assertTrue(wizard.isFinishing());
        // The result is delivered against the wizard's own intent. RESULT_CANCELED is passed
        // regardless of what the wizard did; the tests check the store instead.
        shadowOf(controller.get()).receiveResult(wizard.getIntent(), Activity.RESULT_CANCELED, null);
        // Back in the foreground, the settings list is read again before the next lookup.
        controller.restart().resume();
        ShadowLooper.idleMainLooper();
    }

    static void fill(ConnectionWizard wizard, String name, String url) {
        wizard.binding.connName.setText(name);
        wizard.binding.connUri.setText(url);
    }

    /** The error a wizard field shows under it, or null. */
    static CharSequence error(ViewGroup wrapper) {
        // Inside a wizard wrapper the last child is the field itself while there is no error view.
        // Otherwise it is the error text, which counts only while visible.
        View last = wrapper.getChildAt(wrapper.getChildCount() - 1);
        return last instanceof EditText || last.getVisibility() != View.VISIBLE ? null : ((TextView) last).getText();
    }

    static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        // The listener is called directly so the form changes now rather than on a later layout;
        // the position doubles as the id.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
    }

    private Connection byName(String name) {
        // Case-sensitive; findFirst gives null when no connection has the name.
        return mBox.query().equal(Connection_.name, name, QueryBuilder.StringOrder.CASE_SENSITIVE).build().findFirst();
    }

    @Test
    public void listsAndActivatesConnectionsWithinTheLimit() {
        // At most two connections may be active at once.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt(str(R.string.conn_max_key), 2).commit();
        Connection a = ConnectionHelper.newConnection("a", "rtmp://host/app/a");
        Connection b = ConnectionHelper.newConnection("b", "srt://host:9000");
        Connection c = ConnectionHelper.newConnection("c", "rtsp://host/c");
        // Three active is one over the limit of two.
        a.active = b.active = c.active = true;
        Connection ndi = ConnectionHelper.newConnection("d", "ndi://localhost");
        // Stored out of name order. The one switched off must be c, last by name, not the last
        // stored.
        mBox.put(c, ndi, b, a);
        SettingsActivity activity = openSection(R.string.pref_fragment_header_connection).get();

        // Past the limit the last by name is switched off; at the limit the others are locked.
        assertFalse(mBox.get(c.id).active);
        // With a and b active the limit is reached, so rows of inactive connections are disabled
        // and clicking d leaves it off. d's row shows the ndi_source summary.
        assertFalse(row(activity, "c").isEnabled());
        assertNotNull(row(activity, str(R.string.ndi_source)));
        click(activity, "d", false);
        assertFalse(mBox.get(ndi.id).active);

        // Switching b off frees a slot: d's row is enabled again and turning d on fills it,
        // leaving exactly two active.
        click(activity, "b", false);
        assertTrue(row(activity, "d").isEnabled());
        click(activity, "d", false);
        assertTrue(mBox.get(ndi.id).active);
        assertFalse(mBox.get(b.id).active);
        assertEquals(2, mBox.query().equal(Connection_.active, true).build().count());
    }

    @Test
    public void wizardAddsEachSchemeWithItsFields() {
        ActivityController<SettingsActivity> settings = openSection(R.string.pref_fragment_header_connection);
        String add = str(R.string.pref_add_connection_title);
        ConnectionWizard wizard = openWizard(settings, add);
        fill(wizard, "rtmp", "rtmp://host/app/key");
        // The CDN choice appears for an rtmp URL and is gone for rtsp.
        assertEquals(View.VISIBLE, wizard.binding.cdnWrapper.getVisibility());
        select(wizard.binding.cdnSpinner, 1);
        // CDN item 1 and mode item 1 are stored as Auth.RTMP and Mode.VIDEO_ONLY, as asserted
        // below.
        select(wizard.binding.modeSpinner, 1);
        wizard.binding.connUsername.setText("user");
        wizard.binding.connPassword.setText("pass");
        wizard.binding.saveButton.performClick();
        closeWizard(settings, wizard);

        wizard = openWizard(settings, add);
        fill(wizard, "rtsp", "rtsp://host:554/live");
        assertEquals(View.GONE, wizard.binding.cdnWrapper.getVisibility());
        wizard.binding.connUsername.setText("viewer");
        wizard.binding.connPassword.setText("secret");
        wizard.binding.saveButton.performClick();
        closeWizard(settings, wizard);

        wizard = openWizard(settings, add);
        fill(wizard, "srt", "srt://host:9000");
        // SRT mode item 1 shows the IP list and hides the username field.
        select(wizard.binding.srtModeSpinner, 1);
        assertEquals(View.VISIBLE, wizard.binding.ipList.getVisibility());
        assertEquals(View.GONE, wizard.binding.usernameWrapper.getVisibility());
        wizard.binding.connLatency.setText("1500");
        wizard.binding.connMaxbw.setText("2000000");
        wizard.binding.connStreamid.setText("live/1");
        // A 12-character passphrase is accepted. The refusal test shows 5 and 82 characters
        // rejected.
        wizard.binding.connPassphrase.setText("0123456789ab");
        // Item 2 is stored as a key length of 32.
        select(wizard.binding.pbkeylenSpinner, 2);
        select(wizard.binding.retransmitalgoSpinner, 1);
        wizard.binding.saveButton.performClick();
        closeWizard(settings, wizard);

        wizard = openWizard(settings, add);
        fill(wizard, "rist", "rist://host:5000?secret=s&aes-type=128");
        assertEquals(View.VISIBLE, wizard.binding.ristprofileWrapper.getVisibility());
        // Item 0 is stored as RistProfile.SIMPLE.
        select(wizard.binding.ristprofileSpinner, 0);
        wizard.binding.saveButton.performClick();
        closeWizard(settings, wizard);
        // The rist connection's row shows its URL.
        assertNotNull(row(settings.get(), "rist://host:5000?secret=s&aes-type=128"));

        Connection rtmp = byName("rtmp");
        // Only the first saved, rtmp, ends active; rtsp, added after it, does not.
        assertTrue(rtmp.active);
        assertEquals(Streamer.Auth.RTMP.ordinal(), rtmp.auth);
        assertEquals(Streamer.Mode.VIDEO_ONLY.ordinal(), rtmp.mode);
        assertEquals("user", rtmp.username);
        Connection rtsp = byName("rtsp");
        assertFalse(rtsp.active);
        assertEquals("secret", rtsp.password);
        Connection srt = byName("srt");
        assertEquals(1, srt.srtMode);
        assertEquals(1500, srt.latency);
        assertEquals(2000000, srt.maxbw);
        assertEquals("live/1", srt.streamid);
        assertEquals("0123456789ab", srt.passphrase);
        assertEquals(32, srt.pbkeylen);
        assertEquals(1, srt.retransmitalgo);
        assertEquals(RistConfig.RistProfile.SIMPLE.ordinal(), byName("rist").ristProfile);
    }

    /**
     * The xlarge qualifier routes the new-source row through ConnectionWizardTabletHolder, which
     * itself starts the wizard for a result.
     */
    @Test
    @Config(qualifiers = "xlarge")
    public void tabletWizardAddsAnNdiSource() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // A URL on the clipboard is not pasted over the NDI source's own.
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText(null, "srt://host:9000"));
        click(activity, str(R.string.pref_connection_advanced_title), false);
        click(activity, str(R.string.new_ndi_source), false);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityController<ConnectionWizardTabletHolder> holderController =
                Robolectric.buildActivity(ConnectionWizardTabletHolder.class, intent).setup();
        ConnectionWizardTabletHolder holder = holderController.get();
        intent = shadowOf(holder).getNextStartedActivityForResult().intent;
        // The holder passes the NDI_SOURCE flag on to the wizard it starts.
        assertTrue(intent.getBooleanExtra(ConnectionWizard.NDI_SOURCE, false));
        ConnectionWizard wizard = Robolectric.buildActivity(ConnectionWizardTablet.class, intent).setup().get();

        // The NDI form: URL hidden and prefilled, the name of the device, discovery while no JSON.
        assertEquals(View.GONE, wizard.binding.urlWrapper.getVisibility());
        assertEquals(View.VISIBLE, wizard.binding.discoveryWrapper.getVisibility());
        // Any JSON text, even incomplete, hides the discovery field. Saving the broken JSON sets
        // an error on the field and stores nothing.
        wizard.binding.json.setText("{\"groups\":");
        assertEquals(View.GONE, wizard.binding.discoveryWrapper.getVisibility());
        wizard.binding.saveButton.performClick();
        assertNotNull(wizard.binding.json.getError());
        assertEquals(0, mBox.count());
        // With the JSON cleared, discovery and metadata are saved instead and the wizard finishes.
        wizard.binding.json.setText("");
        wizard.binding.discovery.setText("10.0.0.5:5959");
        wizard.binding.metadata.setText("<ndi_product long_name=\"cam\"/>");
        wizard.binding.saveButton.performClick();
        assertTrue(wizard.isFinishing());
        Connection ndi = mBox.getAll().get(0);
        // The URL is the ndi_url resource, not the srt URL left on the clipboard.
        assertEquals(str(R.string.ndi_url), ndi.url);
        assertEquals(wizard.binding.connName.getText().toString(), ndi.name);
        assertEquals("10.0.0.5:5959", ndi.discovery);
        assertEquals("<ndi_product long_name=\"cam\"/>", ndi.metadata);
        // Turned while the wizard is open, the holder opens no second one; it closes with whatever
        // the wizard returns.
        holderController.recreate();
        holder = holderController.get();
        assertNull(shadowOf(holder).getNextStartedActivityForResult());
        shadowOf(holder).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertTrue(holder.isFinishing());
    }

    @Test
    public void wizardRefusesWhatItCannotStore() {
        ConnectionWizard wizard = openWizard(openSection(R.string.pref_fragment_header_connection),
                str(R.string.pref_add_connection_title));
        // An http URL is refused with an error under the URL field.
        fill(wizard, "x", "http://host/live");
        wizard.binding.saveButton.performClick();
        assertNotNull(error(wizard.binding.urlWrapper));
        fill(wizard, "x", "srt://host:9000");
        // Too short at 5 characters; the next one, at 82 characters, is too long.
        wizard.binding.connPassphrase.setText("short");
        wizard.binding.saveButton.performClick();
        assertEquals(str(R.string.passphrase_too_short), "" + error(wizard.binding.passphraseWrapper));
        wizard.binding.connPassphrase.setText("0123456789012345678901234567890123456789012345678901234567890123456789012345678901");
        wizard.binding.saveButton.performClick();
        assertEquals(str(R.string.passphrase_too_long), "" + error(wizard.binding.passphraseWrapper));
        // With the RIST profile at item 0, odd port 5001 is refused with need_even_port; port 5000
        // was accepted in the add test.
        fill(wizard, "x", "rist://host:5001");
        select(wizard.binding.ristprofileSpinner, 0);
        wizard.binding.saveButton.performClick();
        assertEquals(str(R.string.need_even_port), "" + error(wizard.binding.urlWrapper));
        // None of the refusals finishes the wizard or stores anything.
        assertFalse(wizard.isFinishing());
        assertEquals(0, mBox.count());
    }

    @Test
    public void editsAndDeletesAConnection() {
        Connection a = ConnectionHelper.newConnection("a", "rtmp://host/app/a");
        mBox.put(a);
        SettingsActivity activity = openSection(R.string.pref_fragment_header_connection).get();
        // A long press opens the connection's editor, where the row titled "a" edits the name.
        click(activity, "a", true);
        click(activity, "a", false);
        answer("renamed");
        assertEquals("renamed", mBox.get(a.id).name);
        // Another scheme rebuilds the editor with that scheme's fields.
        click(activity, str(R.string.connection_url), false);
        answer("srt://host:9001");
        assertEquals("srt://host:9001", mBox.get(a.id).url);
        click(activity, str(R.string.latency), false);
        answer("800");
        assertEquals(800, mBox.get(a.id).latency);

        // The delete row's title already carries the new name.
        click(activity, str(R.string.delete_connection, "renamed"), false);
        answer(null);
        assertNull(mBox.get(a.id));
        // After deleting, the screen is back on the list, with the add row and without the deleted
        // one.
        assertNotNull(row(activity, str(R.string.pref_add_connection_title)));
        assertNull(row(activity, "renamed"));
    }

    @Test
    public void deletesSeveralConnections() {
        mBox.put(ConnectionHelper.newConnection("a", "rtmp://host/app/a"),
                ConnectionHelper.newConnection("b", "rtmp://host/app/b"),
                ConnectionHelper.newConnection("c", "rtmp://host/app/c"));
        SettingsActivity activity = openSection(R.string.pref_fragment_header_connection).get();
        click(activity, str(R.string.pref_connection_manager_title), false);
        // In bulk delete, mark_all selects every connection and clicking b then unmarks it, so
        // delete removes a and c.
        click(activity, str(R.string.delete_multiple), false);
        click(activity, str(R.string.mark_all), false);
        click(activity, "b", false);
        click(activity, str(R.string.delete), false);
        answer(null);
        assertEquals(1, mBox.count());
        assertEquals("b", mBox.getAll().get(0).name);

        // Now only b is marked, and deleting it empties the box.
        click(activity, "b", false);
        click(activity, str(R.string.delete), false);
        answer(null);
        assertEquals(0, mBox.count());
        // With nothing left the screen steps back to the manager, where bulk delete is off.
        assertFalse(row(activity, str(R.string.delete_multiple)).isEnabled());
    }

    @Test
    public void talkbackConnectionsOneActiveAddEditDelete() {
        IncomingConnection a = ConnectionHelper.newIncomingConnection("a", "srt://host:9000");
        a.active = true;
        IncomingConnection b = ConnectionHelper.newIncomingConnection("b", "rtmp://host/app/b");
        IncomingConnection c = ConnectionHelper.newIncomingConnection("c", "rtmp://host/app/c");
        mIncoming.put(a, b, c);
        ActivityController<SettingsActivity> settings = openSection(R.string.pref_fragment_header_incoming_connection);
        SettingsActivity activity = settings.get();
        // Only one talkback connection may be active: b stays off while a is on. Clicking a turns
        // it off, and then b turns on.
        click(activity, "b", false);
        assertFalse(mIncoming.get(b.id).active);
        click(activity, "a", false);
        click(activity, "b", false);
        assertTrue(mIncoming.get(b.id).active);
        assertEquals(1, mIncoming.query().equal(com.dorsara.streamer.IncomingConnection_.active, true).build().count());

        ConnectionWizard wizard = openWizard(settings, str(R.string.pref_add_connection_title));
        // The talkback wizard asks for buffering and hides the mode choice.
        assertEquals(View.VISIBLE, wizard.binding.bufferingWrapper.getVisibility());
        assertEquals(View.GONE, wizard.binding.modeWrapper.getVisibility());
        fill(wizard, "talk", "srt://host:9002");
        // 50 is refused with wizard_buffering_100; 300 is saved, and the buffering_100_500 toast
        // is shown.
        wizard.binding.buffering.setText("50");
        wizard.binding.saveButton.performClick();
        assertEquals(str(R.string.wizard_buffering_100), "" + error(wizard.binding.bufferingWrapper));
        wizard.binding.buffering.setText("300");
        wizard.binding.saveButton.performClick();
        closeWizard(settings, wizard);
        assertEquals(str(R.string.buffering_100_500), ShadowToast.getTextOfLatestToast());
        IncomingConnection talk = mIncoming.query().equal(com.dorsara.streamer.IncomingConnection_.name, "talk", QueryBuilder.StringOrder.CASE_SENSITIVE).build().findFirst();
        assertEquals(300, talk.buffering);

        click(activity, "talk", true);
        click(activity, str(R.string.buffering), false);
        // 5000 is stored as 3000, so the editor caps buffering there.
        answer("5000");
        assertEquals(3000, mIncoming.get(talk.id).buffering);
        click(activity, str(R.string.delete_connection, "talk"), false);
        answer(null);
        assertNull(mIncoming.get(talk.id));

        click(activity, str(R.string.pref_connection_manager_title), false);
        click(activity, str(R.string.delete_multiple), false);
        // a and c are marked, so b is the one left. The outgoing box stays empty, which shows bulk
        // delete here touches only talkback connections.
        click(activity, "a", false);
        click(activity, "c", false);
        click(activity, str(R.string.delete), false);
        answer(null);
        assertEquals(1, mIncoming.count());
        assertEquals(0, mBox.count());
    }

    @Test
    public void restoredEditorWithoutItsConnectionStepsBack() {
        mBox.put(ConnectionHelper.newConnection("a", "rtmp://host/app/a"));
        ActivityController<SettingsActivity> controller = openSection(R.string.pref_fragment_header_connection);
        // The long press opens the editor, which finds its connection through DataHolder under
        // EDITED_CONNECTION.
        click(controller.get(), "a", true);
        // As after the process was ended: the hand-off entry is gone when the editor comes back.
        DataHolder.getInstance().remove(DataHolder.EDITED_CONNECTION);
        controller.recreate();
        ShadowLooper.idleMainLooper();
        // Without that entry the settings neither finish nor fail; they go back to the list, where
        // the add row is shown.
        assertFalse(controller.get().isFinishing());
        assertNotNull(row(controller.get(), str(R.string.pref_add_connection_title)));
    }
}
