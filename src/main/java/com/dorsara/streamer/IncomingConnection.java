/*
 * Connection subtype adding an int buffering field, which IncomingConnectionCursor.put stores.
 */
package com.dorsara.streamer;

public class IncomingConnection extends Connection {
    public int buffering;
}
