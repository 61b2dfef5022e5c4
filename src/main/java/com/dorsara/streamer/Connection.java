/*
 * Stores one stream connection as an ObjectBox entity: URL, mode, active flag, credentials, SRT
 * and RIST settings, and free-form discovery, JSON and metadata text.
 */
package com.dorsara.streamer;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

@Entity
public class Connection {
    /**
     * ObjectBox treats 0 as a new object and assigns the id on put.
     */
    @Id
    public long id;
    public String name;
    public String url;
    public int mode;
    public boolean active;
    public String username;
    public String password;
    public int auth;
    public String passphrase;
    public int pbkeylen;
    public int latency;
    public int maxbw;
    public String streamid;
    public int srtMode;
    public int retransmitalgo;
    public int ristProfile;
    public String discovery;
    public String json;
    public String metadata;
    public boolean preview;
}
