/*
 * Stand-in for the UVC camera library's activity base (com.serenegiant.common.BaseActivity, part
 * of a native USB camera library that can't be had here). Does only what this project calls:
 * toasts from any thread, and tasks queued on a worker thread of the activity.
 */
package com.serenegiant.common;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
    private HandlerThread mWorkerThread;
    private Handler mWorkerHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWorkerThread = new HandlerThread("BaseActivity");
        mWorkerThread.start();
        mWorkerHandler = new Handler(mWorkerThread.getLooper());
    }

    @Override
    protected void onDestroy() {
        if (mWorkerThread != null) {
            mWorkerThread.quitSafely();
            mWorkerThread = null;
            mWorkerHandler = null;
        }
        super.onDestroy();
    }

    /**
     * Shows the string, formatted with args when there are any, on the UI thread.
     */
    protected void showToast(@StringRes final int msg, final Object... args) {
        runOnUiThread(() -> Toast.makeText(BaseActivity.this,
                args.length > 0 ? getString(msg, args) : getString(msg), Toast.LENGTH_SHORT).show());
    }

    /**
     * Runs task on the activity's worker thread after delayMillis (at once when 0); dropped once
     * the activity is destroyed.
     */
    protected final void queueEvent(final Runnable task, final long delayMillis) {
        final Handler handler = mWorkerHandler;
        if (handler == null) {
            return;
        }
        if (delayMillis > 0) {
            handler.postDelayed(task, delayMillis);
        } else {
            handler.post(task);
        }
    }
}
