/*
 * Lists the stored connections from the ObjectBox store, ordered by name, as checkboxes that show
 * each connection's active flag, and rebuilds the list on every resume. Toggling a box writes the
 * flag back to the store. A long press puts the connection in DataHolder and opens the editor
 * fragment. Extra entries add a connection, open the connection manager or the advanced settings,
 * and, for outgoing connections only, open a tutorial link. For outgoing connections, active ones
 * beyond the limit are turned off before listing.
 */
package com.dorsara.streamer.preference;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.dorsara.streamer.Connection;
import com.dorsara.streamer.Connection_;
import com.dorsara.streamer.ObjectBox;
import com.dorsara.streamer.R;
import com.dorsara.streamer.settingsutils.ConnectivitySettings;

import io.objectbox.Box;
import io.objectbox.query.QueryBuilder;

import java.util.List;

public class PreferenceFragmentConnection extends PreferenceFragmentBase {
    private static final String KEY_ADD = "add_connection";
    private static final String KEY_ADD_NDI = "add_ndi_source";
    private static final String KEY_TUTORIAL = "watch_tutorial";

    /**
     * Utils.selectMax receives the screen, the key, the new state and the limit before setActive
     * saves the state; a preference with no key is refused.
     */
    private final Preference.OnPreferenceChangeListener mChangeListener = (p, newValue) -> {
        String key = p.getKey();
        if (key == null) {
            return false;
        }
        boolean activate = (boolean) newValue;
        Utils.selectMax(getPreferenceScreen(), key, activate, connMax());
        setActive(p.getKey(), activate);
        return true;
    };
    private final Preference.OnPreferenceClickListener mClickListener = p -> {
        String key = p.getKey();
        // Both add entries open the same wizard; the second argument is true only for the NDI
        // entry.
        if (KEY_ADD.equals(key)) {
            openConnectionWizard(isIncomingConnection(), false);
        } else if (KEY_ADD_NDI.equals(key)) {
            openConnectionWizard(isIncomingConnection(), true);
        }
        else if (KEY_TUTORIAL.equals(key)) {
            openLink(R.string.tutorial_link);
        }
        return false;
    };

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.pref_dummy);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume picks up changes stored while another screen was shown.
        loadConnections();
    }

    private void loadConnections() {
        final Context ctx = getCtx();
        if (ctx == null) {
            return;
        }

        final PreferenceScreen screen = getPreferenceScreen();
        screen.removeAll();

        // The trim to the limit runs only for outgoing connections.
        if (!isIncomingConnection()) {
            syncActiveConnections(ctx);
        }

        final List<Connection> connectionList = get();
        // Counted after the trim, so it agrees with the flags read below.
        final long activeNum = activeNum();
        for (Connection c : connectionList) {
            CheckBoxPreference pref = new LongClickableCheckBoxPreference(ctx,
                    id -> {
                        final FragmentActivity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        setEdited(id);
                        activity.getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.settings, new PreferenceFragmentConnectionEditor())
                                .addToBackStack(null)
                                .commit();
                    });
            pref.setTitle(c.name);
            // The key is the ObjectBox id as text; setActive and setEdited parse it back.
            pref.setKey(Long.toString(c.id));

            // NDI URLs show a fixed label instead of the address.
            if (c.url.startsWith("ndi://")) {
                pref.setSummary(R.string.ndi_source);
            } else {
                pref.setSummary(c.url);
            }
            pref.setChecked(c.active);

            // Example: with a limit of 2 and two active connections, only those two stay enabled.
            if (activeNum >= connMax()) {
                pref.setEnabled(c.active); // limit reached: only active connections stay toggleable
            }
            // Not persistent: the active flag lives only in the store.
            pref.setPersistent(false);
            pref.setOnPreferenceChangeListener(mChangeListener);
            screen.addPreference(pref);
        }

        screen.addPreference(buttonPreference(ctx, KEY_ADD, R.string.pref_add_connection_title,
                mClickListener));

        // Incoming and outgoing screens open different manager fragments.
        screen.addPreference(subFragmentPreference(ctx, isIncomingConnection() ?
                        PreferenceFragmentIncomingConnectionManager.class.getName() :
                        PreferenceFragmentConnectionManager.class.getName(),
                R.string.pref_connection_manager_title));

        screen.addPreference(subFragmentPreference(ctx,
                PreferenceFragmentConnectivity.class.getName(),
                R.string.pref_connection_advanced_title));

        if (!isIncomingConnection()) {
            screen.addPreference(buttonPreference(ctx, KEY_TUTORIAL, R.string.watch_video_tutorial,
                    mClickListener));
        }
    }

    @Override
    protected int getTitleRes() {
        return R.string.pref_activity_header_connections;
    }

    /**
     * Returns every Connection in the box, sorted by name.
     */
    protected List<Connection> get() {
        return ObjectBox.get().boxFor(Connection.class)
                .query()
                .order(Connection_.name)
                .build()
                .find();
    }

    /**
     * Counts active connections by fetching only their ids.
     */
    protected long activeNum() {
        return ObjectBox.get().boxFor(Connection.class)
                .query()
                .equal(Connection_.active, true)
                .build().findIds().length;
    }

    protected void setEdited(String key) {
        Box<Connection> box = ObjectBox.get().boxFor(Connection.class);
        // The loaded object is handed to the editor under "edited_connection".
        Connection c = box.get(Long.parseLong(key));
        DataHolder.getInstance().put("edited_connection", c);
    }

    protected void setActive(String id, boolean active) {
        Box<Connection> box = ObjectBox.get().boxFor(Connection.class);
        Connection c = box.get(Long.parseLong(id));
        c.active = active;
        box.put(c);
    }

    /**
     * Falls back to 1 without a context; incoming connections always get a limit of 1.
     */
    protected int connMax() {
        Context ctx = getCtx();
        if (ctx == null) {
            return 1;
        }
        return isIncomingConnection() ? 1 : ConnectivitySettings.connMax(ctx);
    }

    /**
     * Keeps the first connMax active connections in name order and turns off the rest; e.g. a
     * limit of 2 with A, B and C active leaves C inactive. Every fetched object is written back,
     * including the ones left unchanged.
     */
    private void syncActiveConnections(Context ctx) {
        int connMax = ConnectivitySettings.connMax(ctx);
        long activeNum = activeNum();
        if (activeNum > connMax) {
            Box<Connection> box = ObjectBox.get().boxFor(Connection.class);
            QueryBuilder<Connection> builder = box.query()
                    .equal(Connection_.active, true)
                    .order(Connection_.name);
            List<Connection> connectionList = builder.build().find();
            for (int i = connMax; i < connectionList.size(); ++i) {
                connectionList.get(i).active = false;
            }
            box.put(connectionList);
        }
    }
}
