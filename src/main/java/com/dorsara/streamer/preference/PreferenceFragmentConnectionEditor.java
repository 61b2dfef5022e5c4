/*
 * Builds an editable preference screen for one stored connection, either outgoing or incoming, and
 * writes each edit straight back to the ObjectBox store. onCreatePreferences takes the connection
 * from DataHolder. loadConnection then clears the screen and has addPreferences rebuild it from
 * the parsed URL, so only the rows that fit the scheme (RTMP, RTSP, SRT, RIST, NDI) appear. Every
 * generated row is non-persistent and shares mChangeListener, which trims and validates the new
 * value, copies it into mConnection, refreshes summaries and calls save. A URL edit that changes
 * the scheme posts another loadConnection so the rows match, and the delete row confirms through a
 * dialog, removes the record and leaves the screen.
 */
package com.dorsara.streamer.preference;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import com.dorsara.libcommon.UriResult;
import com.dorsara.libstream.RistConfig;
import com.dorsara.libstream.SrtConfig;
import com.dorsara.libstream.Streamer;
import com.dorsara.streamer.Connection;
import com.dorsara.streamer.Formatter;
import com.dorsara.streamer.IncomingConnection;
import com.dorsara.streamer.ObjectBox;
import com.dorsara.streamer.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

/**
 * Fragment state lives only in mConnection and mIps. The preference widgets are built
 * non-persistent, so edited values reach storage only through save().
 */
public final class PreferenceFragmentConnectionEditor extends PreferenceFragmentBase {
    private final String TAG = "ConnectionEditor";

    /**
     * The record being edited. Its runtime class, IncomingConnection or not, decides which box
     * save and delete use and which rows addPreferences shows.
     */
    private Connection mConnection;

    /**
     * Device addresses found on a background thread in addPreferences and assigned on the main
     * thread. It is null until that lookup finishes and is passed as is to the share intent.
     */
    private String[] mIps;

    /**
     * Preference keys. Each one identifies a generated row and selects its branch in
     * mChangeListener; the hint keys only name read-only hint rows.
     */
    private final String KEY_NAME = "name";
    private final String KEY_URL = "url";
    private final String KEY_MODE = "mode";
    private final String KEY_DELETE = "delete";
    private final String KEY_USERNAME = "username";
    private final String KEY_PASSWORD = "password";
    private final String KEY_SRT_MODE = "srt_mode";
    private final String KEY_PASSPHRASE = "passphrase";
    private final String KEY_PBKEYLEN = "pbkeylen";
    private final String KEY_LATENCY = "latency";
    private final String KEY_MAXBW = "maxbw";
    private final String KEY_STREAMID = "streamid";
    private final String KEY_RETRANSMITALGO = "retransmitalgo";
    private final String KEY_RIST_PROFILE = "rist_profile";
    private final String KEY_DISCOVERY = "discovery";
    private final String KEY_JSON = "json";
    private final String KEY_METADATA = "metadata";
    private final String KEY_PREVIEW = "preview";
    private final String KEY_PREVIEW_HINT = "preview_hint";
    private final String KEY_AUTH_HINT = "auth_hint";
    private final String KEY_RTMP_HINT = "srt_hint";
    private final String KEY_LATENCY_HINT = "latency_hint";
    private final String KEY_MAXBW_HINT = "maxbw_hint";
    private final String KEY_RIST_HINT = "rist_hint";
    private final String KEY_RIST_PROFILE_HINT = "rist_profile_hint";
    private final String KEY_RIST_TUTORIAL = "rist_tutorial";
    private final String KEY_LISTENER_HINT = "listener_hint";
    private final String KEY_IP_LIST = "ip_list";
    private final String KEY_BUFFERING = "buffering";


    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        // Inflating a resource gives the fragment a PreferenceScreen root, which loadConnection
        // then empties and refills in code.
        setPreferencesFromResource(R.xml.pref_dummy, rootKey);

        // The connection to edit is handed over through DataHolder. Without it there is nothing to
        // show, so the editor leaves the back stack (queued, as the manager is adding it now).
        final Object editedConnection = DataHolder.getInstance().get("edited_connection");
        if (editedConnection != null) {
            // IncomingConnection instances also pass this cast, so one field covers both kinds of
            // connection.
            mConnection = (Connection) editedConnection;
            loadConnection();

        } else {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.getSupportFragmentManager().popBackStack();
            }
        }
    }

    /**
     * Rebuilds the whole screen from mConnection. removeAll runs first so that a reload after a
     * scheme change does not add a second row under the same key. Does nothing until both a screen
     * and a connection exist.
     */
    private void loadConnection() {
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        if ((preferenceScreen != null) && (mConnection != null)) {
            preferenceScreen.removeAll();
            addPreferences(preferenceScreen);
        }
    }

    private void addPreferences(@NonNull PreferenceScreen preferenceScreen) {
        final Context ctx = getCtx();
        if (ctx == null) {
            return;
        }
        // The URL is parsed once up front, and its scheme flags select every optional group below.
        // A URL matching none of them shows only the name, URL, mode or buffering, and delete
        // rows.
        UriResult uriResult = UriResult.parseUri(mConnection.url, isIncomingConnection());
        // The name row shows the name as its title and, for RTMP, the auth type as its summary, so
        // no summary is passed here.
        EditTextPreference editTextPreference = editPreference(ctx, KEY_NAME, mConnection.name, null, null);
        editTextPreference.setTitle(mConnection.name);
        preferenceScreen.addPreference(editTextPreference);

        // NDI connections get no URL row, so updateUrlSummary, which looks up KEY_URL, may only
        // run for schemes that have one; below it runs only for RIST.
        if (!uriResult.isNdi()) {
            preferenceScreen.addPreference(urlEditPreference(ctx, mConnection.url));
        }
        if (uriResult.isRtmp()) {
            preferenceScreen.addPreference(hintPreference(ctx, KEY_RTMP_HINT, R.string.wizard_hint_rtmp_url, true));
        } else if (uriResult.isRist()) {
            preferenceScreen.addPreference(hintPreference(ctx, KEY_RIST_HINT, R.string.wizard_hint_rist_url, true));
        }
        // Mode applies only to outgoing connections; incoming ones get a buffering row instead in
        // the else branch below.
        if (!isIncomingConnection()) {
            preferenceScreen.addPreference(listPreference(ctx,
                    KEY_MODE,
                    R.string.connection_mode,
                    R.array.mode_values,
                    R.array.mode_entries,
                    mConnection.mode));
        }
        if (!isIncomingConnection()) {
            // RTSP always shows login and password rows. RTMP shows them only when both username
            // and password are non-empty strings.
            boolean credNeeded = false;
            if (uriResult.isRtsp()) {
                credNeeded = true;
            } else if (uriResult.isRtmp()) {
                credNeeded = (mConnection.username != null) && !mConnection.username.isEmpty()
                        && (mConnection.password != null) && !mConnection.password.isEmpty();

                // Stored credentials with DEFAULT auth are switched to RTMP auth and saved at
                // once, so the summary set just below already names RTMP. Example: username "a",
                // password "b", auth DEFAULT gives auth = Auth.RTMP.ordinal().
                if (credNeeded && (mConnection.auth == Streamer.Auth.DEFAULT.ordinal())) {
                    mConnection.auth = Streamer.Auth.RTMP.ordinal();
                    save();
                }
            }

            if (uriResult.isRtmp()) {
                editTextPreference.setSummary(ctx.getString(R.string.cdn_type, ctx.getString(humanReadableAuth())));
            }
            if (credNeeded) {
                preferenceScreen.addPreference(textEditPreference(ctx, KEY_USERNAME, R.string.connection_login, mConnection.username));
                preferenceScreen.addPreference(passwordEditPreference(ctx, KEY_PASSWORD, R.string.connection_password, mConnection.password));
            }
            if (uriResult.isRtmp()) {
                preferenceScreen.addPreference(hintPreference(ctx, KEY_AUTH_HINT, R.string.rtmp_auth_hint, true));
            }
        } else {
            // Incoming connections edit buffering, shown as its current integer. Edits go through
            // validateBufferingEdit, which clamps them.
            preferenceScreen.addPreference(numberEditPreference(ctx, KEY_BUFFERING, R.string.buffering, Integer.toString(((IncomingConnection) mConnection).buffering)));
        }
        // SRT rows: mode, listener addresses and hint, latency, passphrase, key length, stream id,
        // retransmission and bandwidth.
        if (uriResult.isSrt()) {
            preferenceScreen.addPreference(listPreference(ctx,
                    KEY_SRT_MODE,
                    isIncomingConnection() ? R.string.srt_mode_talkback : R.string.srt_mode,
                    R.array.srt_mode_values,
                    R.array.srt_mode_entries,
                    mConnection.srtMode));

            // Tapping the address row shares the device addresses together with the URL through a
            // chooser. mIps is still null if the lookup has not finished, and a null intent from
            // Utils skips the chooser.
            Preference ipListPreference = hintPreference(ctx, KEY_IP_LIST, R.string.ip_addresses, false);
            ipListPreference.setOnPreferenceClickListener(preference -> {
                Connection connection = mConnection;
                if (connection != null) {
                    Intent sendIntent = Utils.getShareDeviceIpsIntent(ctx, mIps, connection.url, isIncomingConnection());
                    if (sendIntent != null) {
                        startActivity(Intent.createChooser(sendIntent, null));
                    }
                }
                // Returning false leaves any further click handling to the preference itself.
                return false;
            });

            preferenceScreen.addPreference(ipListPreference);
            preferenceScreen.addPreference(hintPreference(ctx, KEY_LISTENER_HINT, R.string.wizard_hint_listener, false));
            (new Thread(() -> {
                // The address lookup runs off the main thread, and the result is posted to the
                // main looper because preference views may only be changed there.
                final String[] ips = Utils.getDeviceIps(ctx);
                (new Handler(Looper.getMainLooper())).post(() -> {
                    mIps = ips;
                    // The row is looked up by key again, so a row no longer on the screen is
                    // skipped. Its summary shows the first address, and visibility then follows
                    // srtMode.
                    Preference ipList = preferenceScreen.findPreference(KEY_IP_LIST);
                    if (ipList != null) {
                        ipList.setSummary(ips[0]);
                        updateListenerPreference(preferenceScreen);
                    }
                });
            })).start();


            // Latency and maxbw rows are created without text; their update methods fill in the
            // text and pick the summary label.
            preferenceScreen.addPreference(numberEditPreference(ctx, KEY_LATENCY, R.string.latency, null));
            updateLatencyPreference(preferenceScreen);
            preferenceScreen.addPreference(hintPreference(ctx, KEY_LATENCY_HINT, R.string.wizard_hint_latency, true));

            preferenceScreen.addPreference(passwordEditPreference(ctx, KEY_PASSPHRASE, R.string.passphrase, mConnection.passphrase));
            // pbkeylen is kept as 16, 24 or 32, but the list takes an index, so the value is
            // mapped to its position. Any other value, including 0, falls back to index 0.
            // Example: 24 maps to index 1.
            preferenceScreen.addPreference(listPreference(ctx,
                    KEY_PBKEYLEN,
                    R.string.pbkeylen,
                    R.array.pbkeylen_values,
                    R.array.pbkeylen_entries,
                    Math.max(Arrays.asList(16, 24, 32).indexOf(mConnection.pbkeylen), 0)));
            preferenceScreen.addPreference(textEditPreference(ctx, KEY_STREAMID, R.string.streamid, mConnection.streamid));
            preferenceScreen.addPreference(listPreference(ctx,
                    KEY_RETRANSMITALGO,
                    R.string.srt_retransmitalgo,
                    R.array.retransmitalgo_values,
                    R.array.retransmitalgo_entries,
                    mConnection.retransmitalgo));
            preferenceScreen.addPreference(numberEditPreference(ctx, KEY_MAXBW, R.string.maxbw, null));
            updateMaxbwPreference(preferenceScreen);
            preferenceScreen.addPreference(hintPreference(ctx, KEY_MAXBW_HINT, R.string.wizard_hint_maxbw, true));
        }
        if (uriResult.isRist()) {
            preferenceScreen.addPreference(listPreference(ctx,
                    KEY_RIST_PROFILE,
                    R.string.rist_profile,
                    R.array.rist_profile_values,
                    R.array.rist_profile_entries,
                    mConnection.ristProfile));
            preferenceScreen.addPreference(hintPreference(ctx, KEY_RIST_PROFILE_HINT, R.string.wizard_hint_rist_profile, true));

            // Opens the tutorial link resource; returning false lets the default click handling
            // continue.
            Preference rist_tutorial = buttonPreference(ctx, KEY_RIST_TUTORIAL, R.string.rist_tutorial, preference -> {
                openLink(R.string.rist_tutorial_link);
                return false;
            });
            preferenceScreen.addPreference(rist_tutorial);

            // At build time only RIST gets the checked URL summary; other schemes keep the raw URL
            // that urlEditPreference set as summary.
            updateUrlSummary(uriResult, ctx, preferenceScreen);
        }
        if (uriResult.isNdi()) {
            preferenceScreen.addPreference(switchPreference(ctx, KEY_PREVIEW, R.string.ndi_preview, mConnection.preview));
            preferenceScreen.addPreference(hintPreference(ctx, KEY_PREVIEW_HINT, R.string.ndi_preview_hint, true));
            preferenceScreen.addPreference(textEditPreference(ctx, KEY_DISCOVERY, R.string.discovery, mConnection.discovery));
            preferenceScreen.addPreference(textEditPreference(ctx, KEY_JSON, R.string.json, mConnection.json));
            preferenceScreen.addPreference(textEditPreference(ctx, KEY_METADATA, R.string.metadata, mConnection.metadata));
            // Discovery is editable only while json is empty. This mirrors mChangeListener, which
            // disables it when valid JSON is saved and enables it again when JSON is cleared.
            preferenceScreen.findPreference(KEY_DISCOVERY).setEnabled(TextUtils.isEmpty(mConnection.json));
            // Overrides the summary that textEditPreference set from the value, so the JSON and
            // metadata text do not appear in the list.
            preferenceScreen.findPreference(KEY_JSON).setSummary("");
            preferenceScreen.findPreference(KEY_METADATA).setSummary("");
        }

        // The delete row's title embeds the name; the name branch of mChangeListener rewrites it
        // on rename.
        Preference deleteButton = buttonPreference(ctx, KEY_DELETE, ctx.getString(R.string.delete_connection, mConnection.name), mClickListener);
        preferenceScreen.addPreference(deleteButton);
    }

    /**
     * A maxbw of -1 shows the infinite label, 0 shows the relative label, and any other value
     * shows the number itself, while the edit field always holds the raw number. Example: 5000000
     * gives the summary "5000000". The KEY_MAXBW row must already exist, because the lookup result
     * is used without a null check.
     */
    private void updateMaxbwPreference(PreferenceScreen preferenceScreen) {
        String label = null;
        switch (mConnection.maxbw) {
            case -1:
                label = getString(R.string.srt_maxbw_infinite);
                break;
            case 0:
                label = getString(R.string.srt_maxbw_relative);
                break;
            default:
                label = Integer.toString(mConnection.maxbw);
        }
        EditTextPreference maxbw = preferenceScreen.findPreference(KEY_MAXBW);
        maxbw.setText(Integer.toString(mConnection.maxbw));
        maxbw.setSummary(label);
    }

    /**
     * A latency of 0 means unset and is shown with the use_default label; any other value shows as
     * the number. The KEY_LATENCY row must already be on the screen.
     */
    private void updateLatencyPreference(PreferenceScreen preferenceScreen) {
        EditTextPreference editTextPreference = preferenceScreen.findPreference(KEY_LATENCY);
        editTextPreference.setText(Integer.toString(mConnection.latency));
        editTextPreference.setSummary(mConnection.latency == 0 ?
                getString(R.string.use_default) :
                Integer.toString(mConnection.latency));
    }

    /**
     * LISTEN shows the listener hint and the address row. RENDEZVOUS shows a hint chosen by
     * direction but hides the addresses, and any other mode hides both. Returns early when either
     * row is missing, as on non-SRT screens.
     */
    private void updateListenerPreference(PreferenceScreen preferenceScreen) {
        Preference ipPreference = preferenceScreen.findPreference(KEY_IP_LIST);
        Preference hintPreference = preferenceScreen.findPreference(KEY_LISTENER_HINT);
        if ((mConnection == null) || (ipPreference == null) || (hintPreference == null)) {
            return;
        }

        switch (mConnection.srtMode) {
            case SrtConfig.LISTEN:
                hintPreference.setSummary(R.string.wizard_hint_listener);
                hintPreference.setVisible(true);
                ipPreference.setVisible(true);
                break;
            case SrtConfig.RENDEZVOUS:
                hintPreference.setSummary(isIncomingConnection() ?
                        R.string.wizard_hint_rendezvous_talckback :
                        R.string.wizard_hint_rendezvous);
                hintPreference.setVisible(true);
                ipPreference.setVisible(false);
                break;
            default:
                hintPreference.setVisible(false);
                ipPreference.setVisible(false);
        }
    }

    @Override
    protected int getTitleRes() {
        // The header depends on the connection kind, so it only reflects the record once
        // mConnection is set.
        return isIncomingConnection() ? R.string.pref_activity_header_incoming_connection_editor : R.string.pref_activity_header_connection_editor;
    }

    @Override
    protected boolean isIncomingConnection() {
        // False while mConnection is null, because instanceof never matches null.
        return mConnection instanceof IncomingConnection;
    }

    /**
     * Stores the current state of mConnection through put in the box that matches its runtime
     * class; every successful edit calls this immediately.
     */
    private void save() {
        if (isIncomingConnection()) {
            ObjectBox.get().boxFor(IncomingConnection.class).put((IncomingConnection) mConnection);
        } else {
            ObjectBox.get().boxFor(Connection.class).put(mConnection);
        }
    }

    private void delete() {
        // The DataHolder handoff is dropped first, so a later onCreatePreferences finds nothing
        // and pops the editor instead of reopening the removed record. The record is then removed
        // from the box for its kind.
        DataHolder.getInstance().remove("edited_connection");
        if (isIncomingConnection()) {
            ObjectBox.get().boxFor(IncomingConnection.class).remove((IncomingConnection) mConnection);
        } else {
            ObjectBox.get().boxFor(Connection.class).remove(mConnection);
        }
    }

    /**
     * value is an index into the entries, not the stored value, so callers pass model fields that
     * equal list positions. The summary shows the entry label at that index.
     */
    private ListPreference listPreference(Context ctx, String key, int title, int values, int entries, int value) {
        ListPreference res = new ListPreference(ctx);
        res.setKey(key);
        res.setPersistent(false);
        res.setOnPreferenceChangeListener(mChangeListener);
        res.setTitle(title);
        res.setEntryValues(values);
        res.setEntries(entries);
        res.setValueIndex(value);
        res.setSummary(res.getEntry());
        return res;
    }

    private EditTextPreference textEditPreference(Context ctx, String key, int title, String text) {
        // Plain text row whose summary is the current text itself.
        EditTextPreference res = editPreference(ctx, key, text, text, null);
        res.setTitle(title);
        return res;
    }

    private EditTextPreference numberEditPreference(Context ctx, String key, int title, String text) {
        // Only maxbw accepts a sign, because -1 is its infinite value; every other numeric row
        // takes digits only.
        int flags = KEY_MAXBW.equals(key) ?
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED :
                InputType.TYPE_CLASS_NUMBER;
        EditTextPreference res = editPreference(ctx, key, text, text, editText -> editText.setInputType(flags));
        res.setTitle(title);
        return res;
    }

    private EditTextPreference passwordEditPreference(Context ctx, String key, int title, String text) {
        // The summary masks the secret with one asterisk per character through hide, and the
        // dialog field uses password input.
        EditTextPreference res = editPreference(ctx,
                key,
                text,
                hide(text),
                editText -> editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
        res.setTitle(title);
        return res;
    }

    private EditTextPreference urlEditPreference(Context ctx, String text) {
        EditTextPreference res = editPreference(ctx,
                KEY_URL,
                text,
                text,
                editText -> editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI));
        res.setTitle(R.string.connection_url);
        return res;
    }

    /**
     * Shared builder for all text rows: non-persistent, wired to mChangeListener, with an optional
     * setup applied when the dialog binds its EditText. A null value or summary leaves that
     * property unset.
     */
    private EditTextPreference editPreference(Context ctx, String key, String value, String summary, EditTextPreference.OnBindEditTextListener listener) {
        EditTextPreference res = new EditTextPreference(ctx);
        res.setKey(key);
        res.setPersistent(false);
        res.setOnPreferenceChangeListener(mChangeListener);
        if (listener != null) {
            res.setOnBindEditTextListener(listener);
        }
        if (value != null) {
            res.setText(value);
        }
        if (summary != null) {
            res.setSummary(summary);
        }
        return res;
    }

    private SwitchPreference switchPreference(Context ctx, String key, int title, boolean value) {
        SwitchPreference res = new SwitchPreference(ctx);
        res.setTitle(title);
        res.setKey(key);
        res.setPersistent(false);
        res.setOnPreferenceChangeListener(mChangeListener);
        res.setChecked(value);
        return res;
    }

    /**
     * Returns null for null, otherwise a string of '*' of the same length. Example: "secret1"
     * becomes "*******", so only the length is shown.
     */
    private String hide(String data) {
        String res = null;
        if (data != null) {
            char[] placeholder = new char[data.length()];
            Arrays.fill(placeholder, '*');
            res = new String(placeholder);
        }
        return res;
    }

    /**
     * Colors the whole text with one fixed red, used to flag validation errors in summaries and
     * toasts.
     */
    private Spannable red(@NonNull final String text) {
        Spannable description = new SpannableString(text);
        description.setSpan(new ForegroundColorSpan(Color.parseColor("#B00020")), 0, description.length(), 0);
        return description;
    }

    /**
     * Clamps buffering into 100..3000 and sets the summary. Below 100 becomes 100 with a red note,
     * 100 to 499 keeps the value with an advisory note, above 3000 becomes 3000 with a red note,
     * and anything else shows the number. Example: 50 gives 100, 4000 gives 3000, 1200 shows
     * "1200".
     */
    private int validateBufferingEdit(@NonNull Context ctx, final int value) {
        int res = value;

        Spannable message = new SpannableString(Integer.toString(res));
        if (res < 100) {
            res = 100;
            message = red(ctx.getString(R.string.buffering_100));
        } else if (res < 500) {
            message = new SpannableString(ctx.getString(R.string.buffering_100_500));
        } else if (res > 3000) {
            res = 3000;
            message = red(ctx.getString(R.string.buffering_3000));
        }

        // The row text is rewritten to the clamped value, so the dialog reopens with what was
        // actually stored.
        EditTextPreference preference = getPreferenceScreen().findPreference(KEY_BUFFERING);
        if (preference != null) {
            preference.setText(Integer.toString(res));
            preference.setSummary(message);
        }

        return res;
    }

    /**
     * The summary is the URL followed by red warnings for RIST. The SIMPLE profile needs an even
     * port, and a secret query parameter needs aes-type as well. Example: SIMPLE with port 5001
     * adds the even-port warning, since 5001 % 2 is 1.
     */
    private void updateUrlSummary(UriResult uriResult, Context ctx, PreferenceScreen preferenceScreen) {
        SpannableStringBuilder summary = new SpannableStringBuilder();
        summary.append(mConnection.url);
        if (uriResult.isRist()) {
            if (mConnection.ristProfile == RistConfig.RistProfile.SIMPLE.ordinal() && uriResult.port % 2 != 0) {
                summary.append("\n")
                        .append(red(ctx.getString(R.string.need_even_port)));
            }
            // A URL that fails to split only skips the aes-type check; the summary still shows the
            // URL and any port warning.
            try {
                Map<String, List<String>> map = Utils.splitQuery(new URI(uriResult.uri));
                if (map.containsKey("secret") && !map.containsKey("aes-type")) {
                    summary.append("\n")
                            .append(red(ctx.getString(R.string.need_aes_type)));
                }
            } catch (URISyntaxException | UnsupportedEncodingException ignored) {
            }
        }
        preferenceScreen.findPreference(KEY_URL).setSummary(summary);
    }

    /**
     * Handles changes from every generated row. Returning true lets the row take the new value and
     * false rejects it; most branches update mConnection, refresh summaries and save immediately.
     */
    private final Preference.OnPreferenceChangeListener mChangeListener = (preference, newValue) -> {
        Context ctx = getCtx();
        if (ctx == null) {
            return true;
        }
        String key = preference.getKey();
        // The switch is the only row whose value is a Boolean; all other rows deliver Strings,
        // hence this early return before the cast.
        if (KEY_PREVIEW.equals(key)) {
            mConnection.preview = (Boolean) newValue;
            save();
            return true;
        }

        String value = (String) newValue;

        // Free-text fields are trimmed, so input made only of spaces counts as empty below; list
        // and numeric values are used as given.
        switch (key) {
            case KEY_NAME:
            case KEY_USERNAME:
            case KEY_PASSWORD:
            case KEY_URL:
            case KEY_PASSPHRASE:
            case KEY_STREAMID:
            case KEY_DISCOVERY:
                value = value.trim();
                break;
            default:
                // nop
        }
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        // Clearing a field resets it to its unset form (null, or 0 for latency and maxbw) and
        // saves. Any empty value not handled here returns false, so the row keeps its old text.
        if (value.isEmpty()) {
            switch (key) {
                case KEY_USERNAME:
                case KEY_PASSWORD:
                    // For non-RTSP credentials, an empty login or password is refused and the auth
                    // hint is shown as a toast; only RTSP lets either field be cleared.
                    Uri uri = Uri.parse(mConnection.url);
                    if (!UriResult.isRtsp(uri.getScheme())) {
                        showToast(ctx.getString(R.string.rtmp_auth_hint));
                    } else {
                        if (KEY_USERNAME.equals(key)) {
                            mConnection.username = null;
                            preferenceScreen.findPreference(KEY_USERNAME).setSummary("");
                        } else {
                            mConnection.password = null;
                            preferenceScreen.findPreference(KEY_PASSWORD).setSummary("");
                        }
                        save();
                        return true;
                    }
                    break;
                case KEY_PASSPHRASE:
                    mConnection.passphrase = null;
                    preferenceScreen.findPreference(KEY_PASSPHRASE).setSummary("");
                    save();
                    return true;
                case KEY_STREAMID:
                    mConnection.streamid = null;
                    preferenceScreen.findPreference(KEY_STREAMID).setSummary("");
                    save();
                    return true;
                case KEY_LATENCY:
                    mConnection.latency = 0;
                    updateLatencyPreference(preferenceScreen);
                    save();
                    return true;
                case KEY_MAXBW:
                    // An empty maxbw becomes 0, which updateMaxbwPreference shows with the
                    // relative label.
                    mConnection.maxbw = 0;
                    updateMaxbwPreference(preferenceScreen);
                    save();
                    return true;
                case KEY_JSON:
                    mConnection.json = null;
                    // With no JSON stored, discovery becomes editable again.
                    preferenceScreen.findPreference(KEY_DISCOVERY).setEnabled(true);
                    save();
                    return true;
                case KEY_DISCOVERY:
                    mConnection.discovery = null;
                    preferenceScreen.findPreference(KEY_DISCOVERY).setSummary("");
                    save();
                    return true;
                case KEY_METADATA:
                    mConnection.metadata = null;
                    save();
                    return true;
                default:
                    // nop
            }
            return false;
        }
        switch (key) {
            case KEY_NAME:
                mConnection.name = value;
                preferenceScreen.findPreference(KEY_NAME).setTitle(mConnection.name);
                preferenceScreen.findPreference(KEY_DELETE).setTitle(ctx.getString(R.string.delete_connection, mConnection.name));
                save();
                break;
            case KEY_URL:
                UriResult uriResult = UriResult.parseUri(value, isIncomingConnection());
                // An invalid URL is not stored: the row shows the formatted error in red and
                // mConnection.url keeps its old value.
                if (uriResult.uri == null) {
                    String error = Formatter.getMessage(ctx, uriResult);
                    preferenceScreen.findPreference(KEY_URL).setSummary(red(error));
                } else {
                    // reload is true when the new scheme differs from the stored one, because the
                    // set of rows depends on the scheme. Switching to any non-RTMP scheme also
                    // resets auth to DEFAULT.
                    boolean reload = !uriResult.scheme.equals(UriResult.parseUri(mConnection.url, isIncomingConnection()).scheme);
                    if (reload && !uriResult.isRtmp()) {
                        mConnection.auth = Streamer.Auth.DEFAULT.ordinal();
                    }
                    // The normalized uri from the parser is stored, not the raw text the user
                    // typed.
                    mConnection.url = uriResult.uri;
                    save();
                    // The rebuild is posted so it runs after this listener returns, and the rows
                    // are replaced only once the current change has finished.
                    if (reload) {
                        (new Handler(Looper.getMainLooper())).post(this::loadConnection);
                    } else {
                        updateUrlSummary(uriResult, ctx, preferenceScreen);
                    }
                }
                break;
            case KEY_USERNAME:
                mConnection.username = value;
                preferenceScreen.findPreference(KEY_USERNAME).setSummary(mConnection.username);
                save();
                break;
            case KEY_PASSWORD:
                mConnection.password = value;
                preferenceScreen.findPreference(KEY_PASSWORD).setSummary(hide(mConnection.password));
                save();
                break;
            case KEY_PASSPHRASE:
                Preference passphrasePreference = preferenceScreen.findPreference(KEY_PASSPHRASE);
                // The SRT passphrase must be 10 to 79 characters long. Outside that range the
                // summary turns red and the stored passphrase stays unchanged.
                if (value.length() < 10) {
                    passphrasePreference.setSummary(red(ctx.getString(R.string.passphrase_too_short)));
                } else if (value.length() > 79) {
                    passphrasePreference.setSummary(red(ctx.getString(R.string.passphrase_too_long)));
                } else {
                    mConnection.passphrase = value;
                    passphrasePreference.setSummary(hide(mConnection.passphrase));
                    save();
                }
                break;
            case KEY_PBKEYLEN:
                // The list value is the key length itself, and the summary shows that number
                // rather than an entry label.
                mConnection.pbkeylen = Integer.parseInt(value);
                preferenceScreen.findPreference(KEY_PBKEYLEN).setSummary(Integer.toString(mConnection.pbkeylen));
                save();
                break;
            case KEY_SRT_MODE:
                // srtMode also indexes the entry labels, so list values must equal their
                // positions.
                mConnection.srtMode = Integer.parseInt(value);
                String[] srtModeEntries = ctx.getResources().getStringArray(R.array.srt_mode_entries);
                preferenceScreen.findPreference(KEY_SRT_MODE).setSummary(srtModeEntries[mConnection.srtMode]);
                updateListenerPreference(preferenceScreen);
                save();
                break;
            case KEY_LATENCY:
                // Non-numeric latency is ignored and nothing is stored.
                try {
                    mConnection.latency = Integer.parseInt(value);
                    updateLatencyPreference(preferenceScreen);
                    save();
                } catch (NumberFormatException ignored) {
                }
                break;
            case KEY_STREAMID:
                Preference streamidPreference = preferenceScreen.findPreference(KEY_STREAMID);
                // Stream ids longer than 512 characters are rejected with a red summary, and the
                // old id stays stored.
                if (value.length() > 512) {
                    streamidPreference.setSummary(red(ctx.getString(R.string.streamid_too_long)));
                } else {
                    mConnection.streamid = value;
                    streamidPreference.setSummary(mConnection.streamid);
                    save();
                }
                break;
            case KEY_RETRANSMITALGO:
                mConnection.retransmitalgo = Integer.parseInt(value);
                String[] retransmitAlgoEntries = ctx.getResources().getStringArray(R.array.retransmitalgo_entries);
                preferenceScreen.findPreference(KEY_RETRANSMITALGO).setSummary(retransmitAlgoEntries[mConnection.retransmitalgo]);
                save();
                break;
            case KEY_RIST_PROFILE:
                // Changing the profile re-checks the URL, because the even-port warning depends on
                // it; uriResult reuses the variable declared in the URL case.
                mConnection.ristProfile = Integer.parseInt(value);
                String[] ristProfileEntries = ctx.getResources().getStringArray(R.array.rist_profile_entries);
                preferenceScreen.findPreference(KEY_RIST_PROFILE).setSummary(ristProfileEntries[mConnection.ristProfile]);
                uriResult = UriResult.parseUri(mConnection.url, isIncomingConnection());
                updateUrlSummary(uriResult, ctx, preferenceScreen);
                save();
                break;
            // Stores the clamped result, so an entry of 50 is saved as 100.
            case KEY_BUFFERING:
                try {
                    ((IncomingConnection) mConnection).buffering = validateBufferingEdit(ctx, Integer.parseInt(value));
                    save();
                } catch (NumberFormatException ignored) {
                }
                break;
            case KEY_MODE:
                mConnection.mode = Integer.parseInt(value);
                String[] modeEntries = ctx.getResources().getStringArray(R.array.mode_entries);
                preferenceScreen.findPreference(KEY_MODE).setSummary(modeEntries[mConnection.mode]);
                save();
                break;
            case KEY_MAXBW:
                try {
                    int maxbw = Integer.parseInt(value);
                    // Any value below -1 becomes 0: for example -5 becomes 0, while -1 stays the
                    // infinite value.
                    if (maxbw < -1) {
                        maxbw = 0;
                    }
                    mConnection.maxbw = maxbw;
                    updateMaxbwPreference(preferenceScreen);
                    save();
                } catch (NumberFormatException ignored) {
                }
                break;
            case KEY_JSON:
                try {
                    // Parsing only checks that the text is a JSON object and the raw string is
                    // stored. A parse error is shown as a toast and nothing is saved.
                    new JSONObject(value);
                    mConnection.json = value;
                    preferenceScreen.findPreference(KEY_DISCOVERY).setEnabled(false);
                    save();
                } catch (JSONException e) {
                    showToast(e.getLocalizedMessage());
                }
                break;
            case KEY_METADATA:
                try {
                    // Metadata must be well-formed XML. On a parse failure the message is shown as
                    // a toast and nothing is stored.
                    DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                    // entity references are not expanded while checking the metadata
                    documentBuilderFactory.setExpandEntityReferences(false);
                    DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                    documentBuilder.parse(new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8)));
                    mConnection.metadata = value;
                    save();
                } catch (ParserConfigurationException | IOException | SAXException e) {
                    showToast(e.getLocalizedMessage());
                }
                break;
            case KEY_DISCOVERY:
                mConnection.discovery = value;
                preferenceScreen.findPreference(KEY_DISCOVERY).setSummary(mConnection.discovery);
                save();
                break;
            default:
                // nop
        }
        return true;
    };

    /**
     * Only the delete row uses this listener. It asks for confirmation, then deletes the record
     * and goes back.
     */
    private final Preference.OnPreferenceClickListener mClickListener = preference -> {
        Context ctx = getCtx();
        if (ctx == null) {
            return false;
        }
        String key = preference.getKey();
        if (KEY_DELETE.equals(key)) {
            showDialog(new AlertDialog.Builder(ctx)
                    .setTitle(R.string.delete_connection_cnf_title)
                    .setMessage(ctx.getString(R.string.delete_connection_cnf_text, mConnection.name))
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                        // Runs only on Yes. After removal, the editor closes through the
                        // activity's back handling; No or cancel leaves everything as it was.
                        delete();
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.onBackPressed();
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .setCancelable(true));
            return true;
        }

        return false;
    };

    private int humanReadableAuth() {
        // Maps the stored auth ordinal to a label resource, and auth kinds other than the four
        // named fall back to the default label. auth must be a valid index into
        // Streamer.Auth.values().
        switch (Streamer.Auth.values()[mConnection.auth]) {
            case AKAMAI:
                return R.string.akamai_cdn;
            case LLNW:
                return R.string.llnw_cdn;
            case PERISCOPE:
                return R.string.periscope_cdn;
            case RTMP:
                return R.string.rtmp_cdn;
            default:
                return R.string.default_cdn;
        }
    }
}
