package com.dorsara.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.objectbox.Box;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ObjectBoxTest {

    @Test
    public void storesQueriesAndRemovesRowsAsTheSettingsScreensDo() {
        ObjectBox.init(RuntimeEnvironment.getApplication());
        Box<Connection> connections = ObjectBox.get().boxFor(Connection.class);
        Box<IncomingConnection> incoming = ObjectBox.get().boxFor(IncomingConnection.class);
        connections.removeAll();
        incoming.removeAll();

        Connection b = new Connection();
        b.name = "b";
        b.url = "srt://host:9000";
        b.active = true;
        b.retransmitalgo = 1;
        b.ristProfile = 2;
        Connection a = new Connection();
        a.name = "a";
        a.url = "rtmp://host/app/key";
        a.active = true;
        Connection off = new Connection();
        off.name = "c";
        off.url = "rtmp://host/app/other";
        connections.put(b, a, off);

        IncomingConnection talk = new IncomingConnection();
        talk.name = "talk";
        talk.url = "srt://host:9001";
        talk.active = true;
        talk.buffering = 500;
        talk.retransmitalgo = 1;
        incoming.put(talk);

        // The connection list: active rows ordered by name, as the main screen reads them.
        List<Connection> active = connections.query().equal(Connection_.active, true)
                .order(Connection_.name).build().find();
        assertEquals(2, active.size());
        assertEquals("a", active.get(0).name);
        Connection read = connections.get(b.id);
        assertEquals(1, read.retransmitalgo);
        assertEquals(2, read.ristProfile);

        // Talkback rows live in their own table with their own property ids.
        assertEquals(3, connections.count());
        IncomingConnection first = incoming.query().equal(IncomingConnection_.active, true)
                .build().findFirst();
        assertEquals("talk", first.name);
        assertEquals(500, first.buffering);
        assertEquals(1, first.retransmitalgo);

        long[] inactive = connections.query().equal(Connection_.active, false).build().findIds();
        assertEquals(1, inactive.length);
        connections.removeByIds(List.of(inactive[0]));
        assertNull(connections.get(off.id));
        incoming.remove(talk);
        assertTrue(incoming.query().build().find().isEmpty());
    }
}
