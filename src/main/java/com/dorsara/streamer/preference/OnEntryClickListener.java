/*
 * Callback that receives the key of a long-pressed preference entry.
 */
package com.dorsara.streamer.preference;

interface OnEntryClickListener {
    void onEntryLongClick(String key);
}
