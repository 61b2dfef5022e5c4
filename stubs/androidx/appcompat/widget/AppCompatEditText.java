/*
 * Stand-in for AndroidX AppCompat (androidx.appcompat:appcompat), which is not served here.
 * Does only what this project calls: the platform EditText under the AppCompat name, with the
 * constructor that LayoutInflater uses.
 */
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Lacks AppCompatEditText's (Context) and style-attribute constructors.
 */
public class AppCompatEditText extends EditText {
    public AppCompatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
