/*
 * Stand-in for AndroidX AppCompat (androidx.appcompat:appcompat), which is not served here.
 * Does only what this project calls: the platform TextView under the AppCompat name, with the
 * constructors that code and LayoutInflater use.
 */
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Lacks AppCompatTextView's style-attribute constructor.
 */
public class AppCompatTextView extends TextView {
    public AppCompatTextView(Context context) {
        super(context);
    }

    public AppCompatTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
