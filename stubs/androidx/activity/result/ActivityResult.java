/*
 * Stand-in for AndroidX Activity (androidx.activity:activity), which is not served here.
 * Does only what this project calls.
 */
package androidx.activity.result;

import android.content.Intent;

/** A result code with its data, as an activity returned them. */
public final class ActivityResult {
    private final int mResultCode;
    private final Intent mData;

    public ActivityResult(int resultCode, Intent data) {
        mResultCode = resultCode;
        mData = data;
    }

    public int getResultCode() {
        return mResultCode;
    }

    public Intent getData() {
        return mData;
    }
}
