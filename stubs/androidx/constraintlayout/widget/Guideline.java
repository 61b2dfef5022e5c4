/*
 * Stand-in for AndroidX ConstraintLayout (androidx.constraintlayout:constraintlayout), which is
 * not served here. Does only what this project's layouts need: an invisible line a
 * ConstraintLayout places by its layout_constraintGuide_* attribute and android:orientation,
 * for other children to anchor to.
 */
package androidx.constraintlayout.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class Guideline extends View {
    public Guideline(Context context, AttributeSet attrs) {
        // Stays VISIBLE here; the library's Guideline makes itself GONE in its constructor.
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }

    @Override
    public void draw(Canvas canvas) {
    }
}
