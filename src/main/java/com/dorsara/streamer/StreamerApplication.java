/*
 * Hands ObjectBox its context at process start, before any screen or service runs.
 */
package com.dorsara.streamer;

import android.app.Application;

/**
 * Hands the store its context when the process starts, whichever screen or service Android opens
 * first.
 */
public class StreamerApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ObjectBox.init(this);
    }
}
