/*
 * Stand-in for AndroidX Activity (androidx.activity:activity), which is not served here.
 * Does only what this project calls.
 */
package androidx.activity.result.contract;

import android.content.Context;
import android.content.Intent;

/** Turns an input into the Intent to start and the returned result into an output. */
public abstract class ActivityResultContract<I, O> {
    public abstract Intent createIntent(Context context, I input);

    public abstract O parseResult(int resultCode, Intent intent);

    /** An output known without starting anything, or null when the request must be made. */
    public O getSynchronousResult(Context context, I input) {
        return null;
    }
}
