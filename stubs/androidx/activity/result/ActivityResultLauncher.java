/*
 * Stand-in for AndroidX Activity (androidx.activity:activity), which is not served here.
 * Does only what this project calls.
 */
package androidx.activity.result;

/** Starts the request of the contract it was registered with. */
public abstract class ActivityResultLauncher<I> {
    public abstract void launch(I input);

    /** Drops the registration; a later result for it is not delivered. */
    public abstract void unregister();
}
