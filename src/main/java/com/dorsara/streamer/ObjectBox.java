/*
 * Keeps one BoxStore for the whole process. init only stores the application context, and the
 * first get after it builds the store from that context; later calls return the same store, and
 * get returns null until init has run.
 */
package com.dorsara.streamer;

import android.content.Context;

import io.objectbox.BoxStore;

/**
 * Holds the one BoxStore of the app. The process's start (StreamerApplication) calls init, so a
 * screen or the service that Android restores without the launcher finds it too; the store opens
 * on the first get.
 */
public class ObjectBox {
    private static Context sContext;
    private static BoxStore boxStore;

    public static synchronized void init(Context context) {
        // The application context is kept, never the screen or service that was passed in.
        sContext = context.getApplicationContext();
    }

    public static synchronized BoxStore get() {
        if (boxStore == null && sContext != null) {
            boxStore = MyObjectBox.builder().androidContext(sContext).build();
        }
        return boxStore;
    }
}
