/*
 * Adapts an Android Handler to Executor: each command is posted to the Handler's thread, and
 * execute returns without waiting.
 */
package com.dorsara.libstream;

import android.os.Handler;

import java.util.concurrent.Executor;

class HandlerExecutor implements Executor {
    private final Handler mHandler;

    public HandlerExecutor(Handler handler) {
        mHandler = handler;
    }

    @Override
    public void execute(Runnable command) {
        mHandler.post(command);
    }
}
