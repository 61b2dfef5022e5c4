package com.dorsara.streamer.ui;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that answers two clicks within DOUBLE_CLICK_MS of each other; a single click
 * does nothing.
 */
public abstract class DoubleClickListener implements View.OnClickListener {
    private static final long DOUBLE_CLICK_MS = 300;

    private long mLastClick;

    @Override
    public void onClick(View v) {
        long now = SystemClock.uptimeMillis();
        if (mLastClick != 0 && now - mLastClick <= DOUBLE_CLICK_MS) {
            mLastClick = 0;
            onDoubleClick();
        } else {
            mLastClick = now;
        }
    }

    public abstract void onDoubleClick();
}
