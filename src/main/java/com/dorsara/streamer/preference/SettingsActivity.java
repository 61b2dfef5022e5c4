/*
 * Hosts the settings screen in either a one-pane or a two-pane layout. In one-pane mode, sections
 * are pushed over a root list. In two-pane mode, SettingNavPanelFragment fills its own container,
 * and goTo resets the back stack to one entry holding the chosen section; back or up with only
 * that entry finishes the activity. Grove import runs through the DeepLink instance from
 * getInstance: importGrove parses a URL from the QR scanner or the import dialog, a confirmation
 * dialog applies it, and a result dialog reports the outcome and may quit. Every dialog shares one
 * fragment tag, so each new dialog replaces the previous one.
 */
package com.dorsara.streamer.preference;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.dorsara.streamer.DeepLink;
import com.dorsara.streamer.R;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Settings screen. On devices with two panes a navigation panel is shown next to the
 * currently selected settings section.
 */
public final class SettingsActivity extends AppCompatActivity {

    /**
     * Each value equals its position and the header constant of the same name below; the array
     * length sets how many rows the navigation panel builds.
     */
    public static final int[] HEADERS = {
            /* 0 */ 0,  // CONNECTIONS
            /* 1 */ 1,  // TALKBACK
            /* 2 */ 2,  // GROVE
            /* 3 */ 3,  // VIDEO
            /* 4 */ 4,  // AUDIO
            /* 5 */ 5,  // RECORDING
            /* 6 */ 6,  // DISPLAY
            /* 7 */ 7,  // OVERLAYS
            /* 8 */ 8,  // ADV_OPTIONS
            /* 9 */ 9   // HELP
    };

    /**
     * Maps a header index to the string resource used as its row title in the navigation panel;
     * the map cannot be modified once the static block finishes.
     */
    public static final Map<Integer, Integer> HEADERS_MAP;

    static {
        final Map<Integer, Integer> headers = new HashMap<>();
        headers.put(0, R.string.pref_fragment_header_connection);
        headers.put(1, R.string.pref_fragment_header_incoming_connection);
        headers.put(2, R.string.pref_fragment_header_grove);
        headers.put(3, R.string.pref_fragment_header_video);
        headers.put(4, R.string.pref_fragment_header_audio);
        headers.put(5, R.string.pref_fragment_header_mp4rec);
        headers.put(6, R.string.pref_fragment_header_display);
        headers.put(7, R.string.pref_fragment_header_overlays);
        headers.put(8, R.string.pref_fragment_header_advanced_options);
        headers.put(9, R.string.pref_fragment_header_help_and_support);
        HEADERS_MAP = Collections.unmodifiableMap(headers);
    }

    /**
     * Header ids accepted by goTo and makeFragment; they must stay equal to the HEADERS positions,
     * because the panel passes its row index straight to goTo.
     */
    public static final int CONNECTIONS = 0;
    public static final int TALKBACK = 1;
    public static final int GROVE = 2;
    public static final int VIDEO = 3;
    public static final int AUDIO = 4;
    public static final int RECORDING = 5;
    public static final int DISPLAY = 6;
    public static final int OVERLAYS = 7;
    public static final int ADV_OPTIONS = 8;
    public static final int HELP = 9;

    /**
     * Result code handed back to whoever started this activity when quitApp finishes it.
     */
    public static final int RESULT_QUIT = 202;

    private static final String TAG = "SettingsActivity";
    /**
     * One tag shared by every dialog shown through showDialogFragment, which removes any fragment
     * already under that tag.
     */
    private static final String ALERT_DIALOG = "cnf_dialog";

    public SettingsActivity() {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        final boolean hasTwoPanes = getResources().getBoolean(R.bool.has_two_panes);

        FragmentManager fm = getSupportFragmentManager();
        // On a fresh start the root list goes in without a back-stack entry. In two-pane mode the
        // connection section then replaces it with an entry, so the stack holds exactly one entry
        // and the panel always has a section beside it.
        if (savedInstanceState == null) {
            fm.beginTransaction().replace(R.id.settings, new PreferenceFragmentRoot()).commit();

            if (hasTwoPanes) {
                fm
                        .beginTransaction()
                        .replace(R.id.settings, new PreferenceFragmentConnection())
                        .addToBackStack(null)
                        .commit();
            }
        } else {
            // After recreation the fragment manager restores fragments itself. The connection
            // section is added only when two panes are now shown and the back stack is empty, as
            // when the root list alone was showing in one-pane mode before the configuration
            // change.
            if (hasTwoPanes && fm.getBackStackEntryCount() == 0) {
                fm
                        .beginTransaction()
                        .replace(R.id.settings, new PreferenceFragmentConnection())
                        .addToBackStack(null)
                        .commit();
            }
        }

        // The panel is placed with replace on every creation, so a restored copy in that container
        // is swapped out rather than doubled.
        if (hasTwoPanes) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.settings_navigate, new SettingNavPanelFragment())
                    .commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        return  getResources().getBoolean(R.bool.has_two_panes) ?
                onSupportNavigateUp_TwoPane() :
                onSupportNavigateUp_OnePane();
    }

    private boolean onSupportNavigateUp_OnePane() {
        // Up first pops a pushed section; only when there is nothing to pop does it fall back to
        // back handling.
        if (getSupportFragmentManager().popBackStackImmediate()) {
            return true;
        }
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    /**
     * Pops the back stack while more than one entry is on it, otherwise finishes the Activity.
     */
    private boolean onSupportNavigateUp_TwoPane() {
        FragmentManager fm = getSupportFragmentManager();

        // For example, a section plus one sub-screen gives two entries, so up pops back to the
        // section; with the section alone the count is one and the activity finishes, so the bare
        // root list never shows beside the panel.
        if (fm.getBackStackEntryCount() > 1) {
            // We can remove the last Fragment from the stack
            return fm.popBackStackImmediate();
        } else {
            finish();
            return super.onSupportNavigateUp();
        }
    }

    @Override
    public void onBackPressed() {
        final boolean hasTwoPanes = getResources().getBoolean(R.bool.has_two_panes);
        FragmentManager fm = getSupportFragmentManager();
        // Same rule for the back button in two-pane mode: popping the last entry would expose the
        // root list, so the activity finishes instead.
        if (hasTwoPanes && fm.getBackStackEntryCount() == 1) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    public void scanQRCode() {
        // Starts the ZXing scanner limited to QR codes; the scanned text arrives in
        // onActivityResult.
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator
                .initiateScan(IntentIntegrator.QR_CODE_TYPES);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        IntentResult result =
                IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            String qrResult = result.getContents();
            if (qrResult != null) {
                // Surrounding whitespace is trimmed before parsing; any URL that importGrove
                // rejects shows the failure result.
                final Uri uri = Uri.parse(qrResult.trim());
                final boolean isSuccess = uri != null && importGrove(uri);
                if (!isSuccess) {
                    showGroveImportFailed();
                }
            }
        }
    }

    // Called from the SettingNavPanelFragment

    public void goTo(int headerId) {
        FragmentManager fm = getSupportFragmentManager();
        // Clear out any non-root Fragments entirely
        fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fm.beginTransaction()
                .replace(R.id.settings, makeFragment(headerId))
                .addToBackStack(null)
                .commit();
    }

    private Fragment makeFragment(int headerId)
    {
        PreferenceFragmentBase fragment;
        switch (headerId) {
            case CONNECTIONS:
                fragment = new PreferenceFragmentConnection();
                break;
            case TALKBACK:
                fragment = new PreferenceFragmentIncomingConnection();
                break;
            case GROVE:
                fragment = new PreferenceFragmentGrove();
                break;
            case VIDEO:
                fragment = new PreferenceFragmentVideo();
                break;
            case AUDIO:
                fragment = new PreferenceFragmentAudio();
                break;
            case RECORDING:
                fragment = new PreferenceFragmentRecord();
                break;
            case DISPLAY:
                fragment = new PreferenceFragmentDisplay();
                break;
            case OVERLAYS:
                fragment = new PreferenceFragmentImageLayer();
                break;
            case ADV_OPTIONS:
                fragment = new PreferenceFragmentAdvancedOptions();
                break;
            // default shares the HELP branch, so an id outside 0 to 9 opens the support section;
            // for example, goTo(42) shows PreferenceFragmentSupport.
            default:
            case HELP:
                fragment = new PreferenceFragmentSupport();
                break;
        }
        return fragment;
    }

    /**
     * Message dialog whose only button quits the app through the host SettingsActivity;
     * showRestartDialog makes it non-cancelable, so OK is the only way out.
     */
    public static class RestartDialog extends DialogFragmentBase {
        public static RestartDialog newInstance(String message) {
            RestartDialog newFragment = new RestartDialog();
            Bundle args = new Bundle();
            args.putString(ARG_MESSAGE, message);
            newFragment.setArguments(args);
            return newFragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The arguments are set by newInstance, which is how every instance here is created.
            String msg = getArguments().getString(
                    ARG_MESSAGE
            );

            return new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.devopts_restart_title)
                    .setMessage(msg)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        FragmentActivity activity = getActivity();
                        if (activity instanceof SettingsActivity) {
                            ((SettingsActivity) activity).quitApp();
                        }
                    })
                    .create();
        }
    }

    public void quitApp() {
        // The result is set before finish so that RESULT_QUIT is delivered to the caller.
        setResult(RESULT_QUIT);
        finish();
    }

    /**
     * Parses a deep link and, if it contains settings, asks the user to confirm the import.
     * @return whether the link was accepted
     */
    private boolean importGrove(Uri uri) {

        DeepLink deepLink = DeepLink.getInstance();
        if (!deepLink.isDeepLinkUrl(this, uri)) {
            return false;
        }

        // The same DeepLink instance is fetched again by the confirmation and success steps, so it
        // is reset before this URL is parsed.
        deepLink.reset();
        // Host and path are joined without the scheme; a URL with host "a" and path "/b/c" gives
        // "a/b/c", which is compared with the deep_link_set_url prefix.
        String path = uri.getHost() + uri.getPath();

        if (path.startsWith(getString(R.string.deep_link_set_url))) {
            try {
                deepLink.parseDeepLink(uri);
            } catch (JSONException e) {
                Log.e(TAG, "Unable to process URL");
                return false;
            }
        }

        // A deep link that is not a set URL is not parsed in this call and is accepted only if
        // hasParsedSettings still reports settings.
        if (!deepLink.hasParsedSettings()) {
            return false;
        }
        // Returning true only means that confirmation was requested; the settings are imported
        // when the user taps Yes, using the state held by the DeepLink instance.
        String body = deepLink.getImportConfirmationBody(this);
        showDialogFragment(GroveImportConfirmationDialog.newInstance(body), false);
        return true;
    }

    public static class GroveImportConfirmationDialog extends DialogFragmentBase {
        public static GroveImportConfirmationDialog newInstance(String message) {
            GroveImportConfirmationDialog newFragment = new GroveImportConfirmationDialog();
            Bundle args = new Bundle();
            args.putString(ARG_MESSAGE, message);
            newFragment.setArguments(args);
            return newFragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            String htmlText = args.getString(
                    ARG_MESSAGE
            );
            // The confirmation body is HTML and is rendered into styled text for the message.
            Spanned message = HtmlCompat.fromHtml(htmlText, HtmlCompat.FROM_HTML_MODE_LEGACY);
            return new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.settings_import_title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                        // If the fragment has detached, nothing is imported and the dialog just
                        // closes.
                        Context ctx = getCtx();
                        if (ctx == null) {
                            return;
                        }
                        DeepLink deepLink = DeepLink.getInstance();
                        // Settings are imported before the camera parameters are updated;
                        // showGroveImportSuccess then reads the restart flag and result body from
                        // the same instance and resets it.
                        deepLink.importSettings(ctx);
                        deepLink.updateCameraParameters(ctx);
                        FragmentActivity activity = getActivity();
                        if (activity instanceof SettingsActivity) {
                            ((SettingsActivity) activity).showGroveImportSuccess();
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .create();
        }
    }

    public static class GroveImportDialog extends DialogFragmentBase {
        public static GroveImportDialog newInstance(String message) {
            GroveImportDialog newFragment = new GroveImportDialog();
            Bundle args = new Bundle();
            args.putString(ARG_MESSAGE, message);
            newFragment.setArguments(args);
            return newFragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Context ctx = requireContext();
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.import_grove, null);
            TextView about = layout.findViewById(R.id.textAbout);
            about.setText(R.string.about_grove);
            about.setLinksClickable(true);
            String strUrl = getArguments().getString(ARG_MESSAGE);
            // The field is prefilled only for a non-empty message, and its length limit is the
            // message length plus 1024; for example, a 200-character URL allows 1224 characters.
            int length = strUrl.length();
            if (length > 0) {
                length += 1024; // reserve space for user updates
                TextView urlView = layout.findViewById(R.id.editUrl);
                InputFilter maxLength = new InputFilter.LengthFilter(length);
                urlView.setFilters(new InputFilter[]{maxLength});
                urlView.setText(strUrl);
            }

            final String groveAboutUrl = getString(R.string.grove_about_url);
            about.setOnClickListener(v -> {
                try {
                    // Opens the grove about page in any app that handles ACTION_VIEW; with no such
                    // app the exception is swallowed and the tap does nothing.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(groveAboutUrl)));
                } catch (ActivityNotFoundException ignored) {}
            });

            return new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.import_grove)
                    .setView(layout)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        boolean isSuccess = false;
                        // The failure result appears when the text is not imported, but only if
                        // the field exists and the host is a SettingsActivity.
                        TextView textView = layout.findViewById(R.id.editUrl);
                        if (textView != null) {
                            CharSequence urlToParse = textView.getText();
                            if (urlToParse != null) {
                                Uri uri = Uri.parse(urlToParse.toString().trim());
                                if (uri != null) {
                                    FragmentActivity activity = getActivity();
                                    if (activity instanceof SettingsActivity) {
                                        isSuccess = ((SettingsActivity) activity).importGrove(uri);
                                    }
                                }
                            }

                            if (!isSuccess) {
                                FragmentActivity activity = getActivity();
                                if (activity instanceof SettingsActivity) {
                                    ((SettingsActivity) activity).showGroveImportFailed();
                                }
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }
    }

    public static class GroveImportResultDialog extends DialogFragmentBase {
        /**
         * Argument key telling whether OK must quit the app.
         */
        protected static final String ARG_RESTART = "restart";

        public static GroveImportResultDialog newInstance(String message, boolean restartNeeded) {
            GroveImportResultDialog newFragment = new GroveImportResultDialog();
            Bundle args = new Bundle();
            args.putString(ARG_MESSAGE, message);
            args.putBoolean(ARG_RESTART, restartNeeded);
            newFragment.setArguments(args);
            return newFragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            String msg = args.getString(ARG_MESSAGE);
            boolean restartNeeded = args.getBoolean(ARG_RESTART);
            // The result body is HTML (a line each, errors in red) and is rendered as formatted text.
            return new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.import_grove)
                    .setMessage(HtmlCompat.fromHtml(msg, HtmlCompat.FROM_HTML_MODE_LEGACY))
                    .setPositiveButton(
                            android.R.string.ok,
                            (dialog, which) -> {
                                // When a restart is needed, OK quits; showGroveImportResult also
                                // makes the dialog non-cancelable in that case, so dismissing it
                                // cannot skip the quit.
                                if (restartNeeded) {
                                    FragmentActivity activity = getActivity();
                                    if (activity instanceof SettingsActivity) {
                                        ((SettingsActivity) activity).quitApp();
                                    }
                                }
                            }
                    )
                    .create();
        }
    }

    /**
     * Base for the dialogs of this Activity; the message is passed in the arguments.
     */
    public static abstract class DialogFragmentBase extends DialogFragment {
        protected static final String ARG_MESSAGE = "message";

        protected Context getCtx() {
            // Before API 23 the activity is returned instead; either call gives null while the
            // fragment is detached, so callers check for null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return getContext();
            } else {
                return getActivity();
            }
        }
    }

    private void showGroveImportFailed() {
        String result = getString(R.string.settings_import_failed);
        showGroveImportResult(result, false);
    }

    private void showGroveImportSuccess() {
        DeepLink deepLink = DeepLink.getInstance();
        // Both values are read before the reset at the end; the dialog keeps its own copies in its
        // arguments, so the reset does not change what it shows.
        boolean restartNeeded = deepLink.needRestart();
        String result = deepLink.getImportResultBody(this, true);
        // An empty body is replaced by the import-failed text, so the result dialog never opens
        // blank.
        if (result.isEmpty()) {
            result = getString(R.string.settings_import_failed);
        }
        showGroveImportResult(result, restartNeeded);
        DeepLink.getInstance().reset();
    }

    private void showGroveImportResult(String message, boolean restartNeeded) {
        // For example, restartNeeded true gives a non-cancelable dialog whose OK quits, while
        // false gives a dialog the user can dismiss.
        showDialogFragment(GroveImportResultDialog.newInstance(message, restartNeeded), !restartNeeded);
    }

    public void showGroveImportDialog(CharSequence message) {
        // The Bundle argument holds a String, so the CharSequence is converted and any spans are
        // dropped.
        showDialogFragment(GroveImportDialog.newInstance(message.toString()), false);
    }

    public void showRestartDialog(int resId) {
        showDialogFragment(RestartDialog.newInstance(getString(resId)), false);
    }

    private void showDialogFragment(DialogFragment fragment, boolean cancelable) {
        FragmentManager fm = getSupportFragmentManager();
        // Any dialog already under the shared tag is removed first, so showing a new one replaces
        // it instead of stacking another on top.
        Fragment dialog = fm.findFragmentByTag(ALERT_DIALOG);
        if (dialog != null) {
            fm.beginTransaction().remove(dialog).commit();
        }
        fragment.setCancelable(cancelable);
        fragment.show(fm, ALERT_DIALOG);
    }

    /**
     * These three handlers take an unused View so they match the public void name(View) signature
     * that a layout onClick attribute requires.
     */
    public void performBack(View ignored) {
        getSupportFragmentManager().popBackStack();
    }

    public void performSaveLayer(View ignored) {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // Save and delete act on the layer editor found by its tag; when no fragment has that tag,
        // the call does nothing, and the cast expects that fragment to be a
        // PreferenceFragmentImageLayerEditor.
        final PreferenceFragmentImageLayerEditor fragment = (PreferenceFragmentImageLayerEditor) fragmentManager.findFragmentByTag(PreferenceFragmentImageLayerEditor.fragmentTag);
        if (fragment != null) {
            fragment.onSave();
        }
    }

    public void performDeleteLayer(View ignored) {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final PreferenceFragmentImageLayerEditor fragment = (PreferenceFragmentImageLayerEditor) fragmentManager.findFragmentByTag(PreferenceFragmentImageLayerEditor.fragmentTag);
        if (fragment != null) {
            fragment.onDelete();
        }
    }
}
