package com.dorsara.streamer;

import android.content.Context;

import io.objectbox.BoxStore;

/**
 * Holds the one BoxStore of the app. The start calls init once; the screens call get.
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
