/*
 * Builds a screen of hint texts and buttons in code on top of an empty resource layout, in the
 * order they are added. One click listener routes by key to import, QR scanning through the
 * hosting SettingsActivity, the export activity, or one of two links. Import looks at the
 * clipboard for something shaped like a grove link and passes it, or an empty string, to the
 * activity's import dialog. The listener returns false for every key.
 */
package com.dorsara.streamer.preference;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.dorsara.streamer.R;

public final class PreferenceFragmentGrove extends PreferenceFragmentBase {

    /**
     * These keys tie each generated preference to its branch in mClickListener.
     */
    private static final String KEY_BRIEF = "brief_info";
    private static final String KEY_IMPORT = "import_grove";
    private static final String KEY_SCAN_QR = "scan_qr";
    private static final String KEY_SCAN_QR_HINT = "scan_qr_hint";
    private static final String KEY_EXPORT = "export_grove";
    private static final String KEY_DESCRIPTION = "read_description";
    private static final String KEY_TUTORIAL = "watch_tutorial";

    private final Preference.OnPreferenceClickListener mClickListener = preference -> {
        String key = preference.getKey();
        if (KEY_IMPORT.equals(key)) {
            showImportGrove();
        } else if (KEY_SCAN_QR.equals(key)) {
            // The cast requires this screen to be hosted by SettingsActivity when scanning is
            // chosen.
            final SettingsActivity activity = (SettingsActivity) getActivity();
            if (activity != null) {
                activity.scanQRCode();
            }
        } else if (KEY_EXPORT.equals(key)) {
            Context ctx = getCtx();
            if (ctx != null) {
                startActivity(new Intent(ctx, ExportGroveActivity.class));
            }
        } else if (KEY_DESCRIPTION.equals(key)) {
            openLink(R.string.read_grove_description_link);
        } else if (KEY_TUTORIAL.equals(key)) {
            openLink(R.string.grove_tutorial_link);
        }
        // Returns false whichever branch ran.
        return false;
    };

    private void showImportGrove() {
        final Context ctx = getCtx();
        if (ctx == null) {
            return;
        }

        // Stays empty when the clipboard holds nothing usable; the dialog still opens with it.
        String groveLink = "";

        final ClipboardManager clipboardManager = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);

        // A missing clipboard service and an empty clipboard both skip the lookup.
        ClipData clipData = clipboardManager == null ? null : clipboardManager.getPrimaryClip();

        if (clipData != null) {
            // Only the first clip item is examined.
            final ClipData.Item item = clipData.getItemAt(0);

            Uri uri = item.getUri();
            // A URI with the app's custom scheme is taken whole.
            if (uri != null && uri.getScheme() != null && uri.getScheme().equals("larix")) {
                groveLink = uri.toString();
            } else {
                final CharSequence text = item.getText();
                // accept only text looking like grove link
                if (text != null && text.length() > 8) {
                    groveLink = text.toString().trim();
                    // Any text not starting with the scheme prefix is dropped back to empty.
                    if (!groveLink.startsWith("larix://")) {
                        groveLink = "";
                    }
                }
            }
        }

        FragmentActivity activity = getActivity();
        // Unlike the scan branch, this checks the host type, so another host just gets no dialog.
        if (activity instanceof SettingsActivity) {
            ((SettingsActivity)activity).showGroveImportDialog(groveLink);
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.pref_dummy);

        final Context ctx = getCtx();
        if (ctx == null) {
            return;
        }

        final PreferenceScreen preferenceScreen = getPreferenceScreen();

        Preference groveInfo = hintPreference(ctx, KEY_BRIEF, R.string.grove_brief_info, true);
        preferenceScreen.addPreference(groveInfo);

        Preference importGrove = buttonPreference(ctx, KEY_IMPORT, R.string.import_grove, mClickListener);
        preferenceScreen.addPreference(importGrove);

        Preference scanQRCode = buttonPreference(ctx, KEY_SCAN_QR, R.string.scan_qr_code, mClickListener);
        preferenceScreen.addPreference(scanQRCode);

        Preference scanQRHint = hintPreference(ctx, KEY_SCAN_QR_HINT, R.string.scan_qr_hint, true);
        preferenceScreen.addPreference(scanQRHint);

        Preference exportGrove = buttonPreference(ctx, KEY_EXPORT, R.string.export_grove, mClickListener);
        preferenceScreen.addPreference(exportGrove);

        Preference readDescription = buttonPreference(ctx, KEY_DESCRIPTION, R.string.read_grove_description, mClickListener);
        preferenceScreen.addPreference(readDescription);

        Preference watchTutorial = buttonPreference(ctx, KEY_TUTORIAL, R.string.watch_video_tutorial, mClickListener);
        preferenceScreen.addPreference(watchTutorial);
    }

    @Override
    protected int getTitleRes() {
        return R.string.pref_fragment_header_grove;
    }
}
