/*
 * Plain mutable holder for the connection target, credentials and authentication exchange values,
 * with no logic of its own.
 */
package com.dorsara.libstream;

class BaseConnectionInfo
{
    boolean ssl;
    String host;
    int port;
    String app;
    String stream;
    String uri;
    String password;
    String username;
    Streamer.Auth auth;
    String challenge;
    String opaque;
    int idleTimeout;
    String salt;
    String nonce;
    Streamer.Mode mode;
}
