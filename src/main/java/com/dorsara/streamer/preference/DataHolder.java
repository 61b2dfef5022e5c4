/*
 * A single process-wide instance holds named objects in a map, so one screen can put a value under
 * a key (such as the two constants) and a later screen can get or remove it.
 */
package com.dorsara.streamer.preference;

import java.util.HashMap;
import java.util.Map;

public final class DataHolder {
    public static final String EDITED_CONNECTION = "edited_connection";
    public static final String EDITED_LAYER = "edited_layer";
    public String postWizardNotice;

    private static final DataHolder holder = new DataHolder();
    private final Map<String, Object> data = new HashMap<String, Object>();

    public static DataHolder getInstance() {
        return holder;
    }

    public void put(String name, Object value) {
        data.put(name, value);
    }

    public Object get(String name) {
        return data.get(name);
    }

    /**
     * Returns the value that was stored under the name, or null when nothing was stored.
     */
    public Object remove(String name) {
        return data.remove(name);
    }
}
