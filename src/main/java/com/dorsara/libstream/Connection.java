/*
 * Base for stream connections: subclasses must implement release, and each stats getter returns
 * null unless a subclass overrides it.
 */
package com.dorsara.libstream;

import com.dorsara.libsrtsender.CBytePerfMon;
import com.dorsara.libsrtsender.RistStatsSenderPeer;

abstract class Connection {
    abstract void release();
    CBytePerfMon getSrtStats() {
        return null;
    }
    TcpStats getTcpStats() {
        return null;
    }
    RistStatsSenderPeer getRistStats() {
        return null;
    }
    NdiStats getNdiStats() {
        return null;
    }
}
