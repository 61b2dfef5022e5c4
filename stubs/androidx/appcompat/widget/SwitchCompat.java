/*
 * Stand-in for AndroidX AppCompat (androidx.appcompat:appcompat), which is not served here.
 * Does only what this project calls: the platform Switch under the AppCompat name, with the
 * constructors that code and LayoutInflater use.
 */
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * Extends platform Switch; the real SwitchCompat extends CompoundButton instead.
 */
public class SwitchCompat extends Switch {
    public SwitchCompat(Context context) {
        super(context);
    }

    public SwitchCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
