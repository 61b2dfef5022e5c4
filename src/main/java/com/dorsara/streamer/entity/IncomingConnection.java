package com.dorsara.streamer.entity;

import io.objectbox.annotation.Entity;

/**
 * A Connection stored as its own entity, adding a buffering integer that IncomingConnectionCursor
 * writes with the inherited fields.
 */
@Entity
public final class IncomingConnection extends Connection {
    private int buffering;

    public final int getBuffering() {
        return this.buffering;
    }

    public final void setBuffering(int i) {
        this.buffering = i;
    }
}
