/*
 * Base for screens that list items as checkboxes which can be marked and deleted in bulk. Two
 * counters track how many entries exist and how many are checked. The shared change listener
 * adjusts the checked count on each toggle. Two buttons added by loadItems either mark or unmark
 * every entry, or delete the checked items after a confirmation. Subclasses supply the deletion
 * and the dialog texts, and each checkbox key must be the item's numeric id.
 */
package com.dorsara.streamer.preference;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.dorsara.streamer.R;

import java.util.ArrayList;
import java.util.List;

abstract class PreferenceFragmentBaseDeleteMultiple extends PreferenceFragmentBase {
    private static final String KEY_MARK = "mark_connections";
    private static final String KEY_DELETE = "delete_connections";

    /**
     * mConnNum is the number of screen entries present when loadItems ran, counted before its two
     * buttons are added; mCheckedNum counts checked entries and is reset to 0 there.
     */
    protected long mCheckedNum, mConnNum;

    /**
     * Adds or subtracts one per user toggle; a preference with no key is refused and keeps its
     * state.
     */
    protected final Preference.OnPreferenceChangeListener mChangeListener = (p, newValue) -> {
        String key = p.getKey();
        if (key == null) {
            return false;
        }
        boolean isChecked = (boolean) newValue;
        mCheckedNum += isChecked ? 1 : -1;
        setMarkTitle();
        return true;
    };
    private final Preference.OnPreferenceClickListener mClickListener = p -> {
        final String key = p.getKey();
        if (KEY_DELETE.equals(key)) {
            Context ctx = getCtx();
            // Does nothing without a context or when nothing is checked.
            if (ctx == null || mCheckedNum <= 0) {
                return false;
            }

            showDialog(new AlertDialog.Builder(ctx)
                    .setTitle(getCnfTitle())
                    .setMessage(getCnfBody())
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                        // Collects the keys of checked checkboxes as ids; a non-numeric key would
                        // make Long.parseLong throw.
                        List<Long> ids = new ArrayList<>();
                        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); ++i) {
                            Preference pref = getPreferenceScreen().getPreference(i);
                            if (pref instanceof CheckBoxPreference) {
                                CheckBoxPreference cbp = (CheckBoxPreference) pref;
                                if (cbp.isChecked()) {
                                    ids.add(Long.parseLong(cbp.getKey()));
                                }
                            }
                        }
                        delete(ids);
                        // Runs loadItems again after the deletion to reset the counters and add
                        // the buttons.
                        loadItems();
                    }).setNegativeButton(android.R.string.no, null)
                    .setCancelable(true));
        } else if (KEY_MARK.equals(key)) {
            // Checks every entry unless all are already checked, in which case all are cleared;
            // e.g. 2 of 5 checked marks all 5. setChecked does not call the change listener, so
            // the count is set directly below.
            boolean checked = mCheckedNum != mConnNum;
            for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); ++i) {
                Preference pref = getPreferenceScreen().getPreference(i);
                if (pref instanceof CheckBoxPreference) {
                    CheckBoxPreference cbp = (CheckBoxPreference) pref;
                    cbp.setChecked(checked);
                }
            }
            mCheckedNum = checked ? mConnNum : 0;
            setMarkTitle();
        }
        return false;
    };

    abstract void delete(List<Long> ids);
    abstract int getCnfBody();
    abstract int getCnfTitle();

    protected void loadItems() {
        final Context ctx = getCtx();
        if (ctx == null) {
            return;
        }

        final PreferenceScreen screen = getPreferenceScreen();
        mConnNum = screen.getPreferenceCount();
        mCheckedNum = 0;

        screen.addPreference(buttonPreference(ctx, KEY_MARK, R.string.mark_all, mClickListener));
        screen.addPreference(buttonPreference(ctx, KEY_DELETE, R.string.delete, mClickListener));
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.pref_dummy);
        loadItems();
    }

    /**
     * The title reads unmark-all only when every entry is checked.
     */
    private void setMarkTitle() {
        Preference pref = getPreferenceScreen().findPreference(KEY_MARK);
        if (pref != null) {
            pref.setTitle(mCheckedNum == mConnNum ? R.string.unmark_all : R.string.mark_all);
        }
    }
}
