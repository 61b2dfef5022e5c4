/*
 * Builds a list screen of the saved Connection records, read from the ObjectBox store in name
 * order, and rebuilds it on every resume so changes made on sub-screens appear. Each connection
 * entry points at the connection editor fragment and carries the record's id as its key. A click
 * on an entry looks the record up by that id and stores it in DataHolder under "edited_connection"
 * before navigation. Two fixed keys open the connection wizard instead of an editor. The list ends
 * with an add button and a "delete multiple" entry, which stays disabled while there are no
 * connections.
 */
package com.dorsara.streamer.preference;

import android.content.Context;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.dorsara.streamer.Connection;
import com.dorsara.streamer.Connection_;
import com.dorsara.streamer.ObjectBox;
import com.dorsara.streamer.R;

import io.objectbox.Box;

import java.util.List;

public class PreferenceFragmentConnectionManager extends PreferenceFragmentBase {
    private final String TAG = "ConnectionManager";

    protected static final String KEY_ADD = "add_connection";
    protected static final String KEY_ADD_NDI = "add_ndi_source";

    /**
     * One listener is shared by every entry on this screen, and a preference without a key is left
     * unhandled by returning false.
     */
    private final Preference.OnPreferenceClickListener mClickListener = preference -> {
        final String key = preference.getKey();
        if (key != null) {
            return preferenceClick(key);
        }
        return false;
    };

    /**
     * Returning true consumes the click for the wizard keys, while returning false for a
     * connection id lets androidx go on to open the fragment set with setFragment.
     */
    protected boolean preferenceClick(String key) {
        if (key.equals(KEY_ADD)) {
            openConnectionWizard(false, false);
            return true;
        }

        if (key.equals(KEY_ADD_NDI)) {
            openConnectionWizard(false, true);
            return true;
        }

        final Box<Connection> connectionBox = ObjectBox.get().boxFor(Connection.class);
        // The key is expected to be a decimal id, since entries get it from
        // Long.toString(connection.id); a record removed in the meantime gives null, and that null
        // is stored as it is.
        Connection connection = connectionBox.get(Long.parseLong(key));
        DataHolder.getInstance().put("edited_connection", connection);
        return false;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_dummy, rootKey);
    }

    @Override
    public void onResume() {
        super.onResume();

        PreferenceScreen preferenceScreen = getPreferenceScreen();
        // Clearing first keeps repeated resumes from adding the same entries twice.
        preferenceScreen.removeAll();

        final Context ctx = getCtx();
        // Without a context the screen stays empty until the next resume.
        if (ctx == null) {
            return;
        }
        final List<Connection> list = get();
        for (Connection connection : list) {
            PreferenceScreen pref_connection = getPreferenceManager().createPreferenceScreen(ctx);
            pref_connection.setFragment(PreferenceFragmentConnectionEditor.class.getName());
            pref_connection.setTitle(connection.name);
            // A connection with id 42 gets key "42", which preferenceClick parses back to 42 to
            // fetch the same record.
            pref_connection.setKey(Long.toString(connection.id));
            // Not persistent, so these generated entries write nothing to SharedPreferences.
            pref_connection.setPersistent(false);
            pref_connection.setOnPreferenceClickListener(mClickListener);
            preferenceScreen.addPreference(pref_connection);
        }

        Preference btnPreference = buttonPreference(ctx, KEY_ADD, R.string.pref_add_connection_title, mClickListener);
        preferenceScreen.addPreference(btnPreference);

        PreferenceScreen deleteMultiple = getPreferenceManager().createPreferenceScreen(ctx);
        // isIncomingConnection() chooses which delete screen this entry opens.
        deleteMultiple.setFragment(isIncomingConnection() ?
                PreferenceFragmentIncomingDeleteMultiple.class.getName()
                : PreferenceFragmentDeleteMultiple.class.getName());
        deleteMultiple.setTitle(getString(R.string.delete_multiple));
        deleteMultiple.setPersistent(false);
        // Enabled only when the query returned at least one connection.
        deleteMultiple.setEnabled(list.size() > 0);
        preferenceScreen.addPreference(deleteMultiple);
    }

    /**
     * Protected and used for both the entries and the delete entry's enabled state, so an override
     * changes both together.
     */
    protected List<Connection> get() {
        return ObjectBox.get().boxFor(Connection.class).query()
                .order(Connection_.name).build().find();
    }

    @Override
    protected int getTitleRes() {
        return R.string.pref_activity_header_connection_manager;
    }
}
