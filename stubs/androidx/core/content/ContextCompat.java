/*
 * Stand-in for AndroidX Core (androidx.core:core), which is not served here.
 * Does only what this project calls, on the platform Context.
 */
package androidx.core.content;

import android.content.Context;

public final class ContextCompat {
    private ContextCompat() {}

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
