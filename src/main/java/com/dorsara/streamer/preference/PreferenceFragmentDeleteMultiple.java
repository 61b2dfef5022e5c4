/*
 * Lists every saved Connection in name order as an unchecked checkbox keyed by its id, with the
 * URL as summary, for choosing several to delete at once. The base class supplies mChangeListener
 * and calls back into getCnfTitle, getCnfBody and delete. loadItems rebuilds the whole list on
 * each call. delete removes all given ids from the store in one call.
 */
package com.dorsara.streamer.preference;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceScreen;

import com.dorsara.streamer.Connection;
import com.dorsara.streamer.Connection_;
import com.dorsara.streamer.ObjectBox;
import com.dorsara.streamer.R;

import io.objectbox.Box;

import java.util.List;

public class PreferenceFragmentDeleteMultiple extends PreferenceFragmentBaseDeleteMultiple {

    @Override
    protected void loadItems() {
        final Context ctx = getCtx();
        if (ctx == null) {
            return;
        }

        PreferenceScreen preferenceScreen = getPreferenceScreen();
        // Rebuilding from scratch keeps entries from repeating when loadItems runs again.
        preferenceScreen.removeAll();

        final List<Connection> connectionList = get();
        // With nothing to choose from, this screen is popped back to the previous one; queued, as
        // this also runs while the screen is being created.
        if (connectionList.size() == 0) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.getSupportFragmentManager().popBackStack();
            }
            return;
        }
        // Each checkbox's key is the record id as text, matching the keys the connection manager
        // uses.
        for (Connection connection : connectionList) {
            CheckBoxPreference preference = new CheckBoxPreference(ctx);
            preference.setTitle(connection.name);
            preference.setKey(Long.toString(connection.id));
            preference.setSummary(connection.url);
            // Every load starts with nothing ticked and nothing saved, as these boxes are not
            // persistent.
            preference.setChecked(false);
            preference.setPersistent(false);
            preference.setOnPreferenceChangeListener(mChangeListener);

            preferenceScreen.addPreference(preference);
        }

        // Reached only when at least one checkbox was added, since the empty case returned
        // earlier.
        super.loadItems();
    }

    protected List<Connection> get() {
        return ObjectBox.get().boxFor(Connection.class).query()
                .order(Connection_.name)
                .build()
                .find();
    }

    @Override
    protected void delete(List<Long> items) {
        final Box<Connection> connectionBox = ObjectBox.get().boxFor(Connection.class);
        connectionBox.removeByIds(items);
    }

    @Override
    int getCnfBody() {
        return R.string.delete_connections_cnf_text;
    }

    @Override
    int getCnfTitle() {
        return R.string.delete_connections_cnf_title;
    }

    @Override
    protected int getTitleRes() {
        return R.string.pref_activity_header_connection_manager;
    }
}
