/*
 * Stand-in for the stream-player library's SLDP stream settings (com.dorsara.libsldp, a native
 * library that can't be had here).
 */
package com.dorsara.libsldp;

public class SldpConfig {
    public String uri;
}
