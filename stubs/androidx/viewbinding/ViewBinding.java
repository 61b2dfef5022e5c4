/*
 * Stand-in for AndroidX View Binding (androidx.databinding:viewbinding), which is not served here.
 * Does only what this project calls.
 */
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
