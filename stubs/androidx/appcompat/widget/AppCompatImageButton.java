/*
 * Stand-in for AndroidX AppCompat (androidx.appcompat:appcompat), which is not served here.
 * Does only what this project calls: the platform ImageButton under the AppCompat name, with the
 * constructor that LayoutInflater uses.
 */
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Lacks AppCompatImageButton's (Context) and style-attribute constructors.
 */
public class AppCompatImageButton extends ImageButton {
    public AppCompatImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
