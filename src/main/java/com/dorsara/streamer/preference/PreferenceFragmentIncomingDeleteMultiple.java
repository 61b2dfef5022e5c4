/*
 * Supplies the incoming-connection variant of the multi-delete screen. It reads every
 * IncomingConnection from the ObjectBox store sorted by name and removes the chosen ones by id. It
 * also reports its title resource and that it handles incoming connections.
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

public final class PreferenceFragmentIncomingDeleteMultiple extends PreferenceFragmentDeleteMultiple {
    @Override
    protected List<Connection> get() {
        Box<IncomingConnection> box = ObjectBox.get().boxFor(IncomingConnection.class);
        // Copying into a new ArrayList gives the List<Connection> type the override must return.
        return new ArrayList<>(box.query().order(IncomingConnection_.name).build().find());
    }

    @Override
    protected void delete(final List<Long> connectionIds) {
        ObjectBox.get().boxFor(IncomingConnection.class).removeByIds(connectionIds);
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
