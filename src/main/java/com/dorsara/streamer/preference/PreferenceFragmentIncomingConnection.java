/*
 * Connects the generic PreferenceFragmentConnection to IncomingConnection records. It supplies the
 * list sorted by name, the number of active records, the "edited_connection" handoff for the
 * editor, writes of the active flag, and a limit of one.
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

public final class PreferenceFragmentIncomingConnection extends PreferenceFragmentConnection {
    @Override
    protected List<Connection> get() {
        Box<IncomingConnection> box = ObjectBox.get().boxFor(IncomingConnection.class);
        // Copying into a new list turns List<IncomingConnection> into the List<Connection> that
        // the signature requires.
        return new ArrayList<>(box.query().order(IncomingConnection_.name).build().find());
    }

    @Override
    protected long activeNum() {
        Box<IncomingConnection> box = ObjectBox.get().boxFor(IncomingConnection.class);
        // Counts active records by their ids.
        long [] ids = box.query().equal(IncomingConnection_.active, true).build().findIds();
        return ids.length;
    }

    @Override
    protected void setEdited(String key) {
        Box<IncomingConnection> box = ObjectBox.get().boxFor(IncomingConnection.class);
        // The key must parse as a long. The fetched record is stored for the connection editor.
        IncomingConnection connection = box.get(Long.parseLong(key));
        DataHolder.getInstance().put("edited_connection", connection);
    }

    @Override
    protected void setActive(String key, boolean active) {
        Box<IncomingConnection> box = ObjectBox.get().boxFor(IncomingConnection.class);
        // The record must still exist, because the result of box.get is used without a null check.
        IncomingConnection connection = box.get(Long.parseLong(key));
        connection.active = active;
        box.put(connection);
    }

    @Override
    protected int connMax() { return 1; }

    @Override
    protected int getTitleRes() {
            return R.string.pref_activity_header_incoming_connections;
    }

    @Override
    protected boolean isIncomingConnection() {
        return true;
    }
}
