package com.dorsara.streamer;

import android.content.Context;

import io.objectbox.BoxStore;

/**
 * Holds the one BoxStore of the app. The start, the screens and the service call init (Android
 * may restore a screen or the service without the start); the rest call get.
 */
public class ObjectBox {
    private static BoxStore boxStore;

    public static synchronized void init(Context context) {
        if (boxStore == null) {
            boxStore = MyObjectBox.builder().androidContext(context.getApplicationContext()).build();
        }
    }

    public static BoxStore get() {
        return boxStore;
    }
}
