/*
 * Connects the generic connection manager to IncomingConnection records, listed by name. A click
 * on "add_connection" opens the connection wizard. Any other key is parsed as a record id, and
 * that record is stored under "edited_connection" for the editor.
 */
package com.dorsara.streamer.preference;

import com.dorsara.streamer.Connection;
import com.dorsara.streamer.IncomingConnection;
import com.dorsara.streamer.IncomingConnection_;
import com.dorsara.streamer.ObjectBox;
import com.dorsara.streamer.R;

import io.objectbox.Box;

import java.util.ArrayList;
import java.util.List;

public final class PreferenceFragmentIncomingConnectionManager extends PreferenceFragmentConnectionManager {

    @Override
    protected boolean preferenceClick(String key) {
        // The key must not be null. For the add key this returns true after opening the wizard;
        // every other key returns false.
        if (key.equals("add_connection")) {

            openConnectionWizard(true, false);
            return true;
        } else {
            Box<IncomingConnection> box = ObjectBox.get().boxFor(IncomingConnection.class);
            // A key other than the add key must parse as a long id.
            IncomingConnection connection = box.get(Long.parseLong(key));
            DataHolder.getInstance().put("edited_connection", connection);

            return false;
        }
    }

    @Override
    protected List<Connection> get() {
        Box<IncomingConnection> box = ObjectBox.get().boxFor(IncomingConnection.class);
        // Copied so the List<IncomingConnection> result can be returned as a List<Connection>.
        return new ArrayList<>(box.query().order(IncomingConnection_.name).build().find());
    }

    @Override
    protected int getTitleRes() {
        return R.string.pref_activity_header_incoming_connection_manager;
    }

    @Override
    protected boolean isIncomingConnection() {
        return true;
    }
}
