/*
 * Stand-in for AndroidX Activity (androidx.activity:activity), which is not served here.
 * Does only what this project calls.
 */
package androidx.activity.result;

public interface ActivityResultCallback<O> {
    void onActivityResult(O result);
}
