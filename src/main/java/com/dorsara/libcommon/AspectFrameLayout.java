/*
 * Measures a frame so its inner area keeps a set width-to-height ratio. setAspectRatio stores the
 * ratio and asks for a new layout. onMeasure takes the size the parent offers minus padding and
 * shortens one side so the ratio fits. It then hands exact specs to FrameLayout, so the children
 * are measured inside the shaped frame.
 */
package com.dorsara.libcommon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that keeps a width to height ratio: it takes the room its parent offers and
 * shrinks one side until the ratio holds (e.g. 1.78 in a 1000x1000 room gives 1000x562). A ratio
 * of zero or less fills the room.
 */
public class AspectFrameLayout extends FrameLayout {
    /**
     * Negative until setAspectRatio is called, so onMeasure passes the parent's specs on
     * untouched.
     */
    private double mTargetAspect = -1.0;

    public AspectFrameLayout(Context context) {
        super(context);
    }

    public AspectFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(double aspectRatio) {
        // Only a changed ratio triggers requestLayout, so calling again with the same value costs
        // nothing.
        if (aspectRatio != mTargetAspect) {
            mTargetAspect = aspectRatio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mTargetAspect > 0) {
            int horizontalPadding = getPaddingLeft() + getPaddingRight();
            int verticalPadding = getPaddingTop() + getPaddingBottom();
            int width = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
            int height = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

            // A zero or negative inner size, as when padding exceeds the offer, skips reshaping
            // and passes the specs on unchanged.
            if (width > 0 && height > 0) {
                double viewAspect = (double) width / height;
                // Less than 1% off is left as it is, so the frame does not jump by a pixel.
                if (Math.abs(mTargetAspect / viewAspect - 1) > 0.01) {
                    // If the target is wider than the room, the width is kept and the height
                    // shortened: 1000 wide at 1.78 gives 562 high. Otherwise the height is kept
                    // and the width narrowed.
                    if (mTargetAspect > viewAspect) {
                        height = (int) Math.round(width / mTargetAspect);
                    } else {
                        width = (int) Math.round(height * mTargetAspect);
                    }
                }
                // Padding is added back so the specs cover the whole view, and EXACTLY makes
                // FrameLayout take these sizes as given.
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width + horizontalPadding, MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(height + verticalPadding, MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
