/*
 * Stand-in for AndroidX ConstraintLayout (androidx.constraintlayout:constraintlayout), which is
 * not served here. Does only what this project calls: copy the constraints of a layout's
 * children, clear or connect one side of a child, and apply them back.
 */
package androidx.constraintlayout.widget;

import android.util.SparseArray;
import android.view.View;

public class ConstraintSet {
    public static final int PARENT_ID = ConstraintLayout.LayoutParams.PARENT_ID;
    public static final int UNSET = ConstraintLayout.LayoutParams.UNSET;
    public static final int LEFT = 1;
    public static final int RIGHT = 2;
    public static final int TOP = 3;
    public static final int BOTTOM = 4;

    private final SparseArray<ConstraintLayout.LayoutParams> mConstraints = new SparseArray<>();

    public void clone(ConstraintLayout layout) {
        mConstraints.clear();
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            // Children without an id are skipped here; by default the library's clone throws
            // RuntimeException for them.
            if (child.getId() != View.NO_ID) {
                mConstraints.put(child.getId(), new ConstraintLayout.LayoutParams(child.getLayoutParams()));
            }
        }
    }

    /**
     * Only LEFT, RIGHT, TOP and BOTTOM exist here; START, END or BASELINE (5 to 7 in the library)
     * reach the default and throw, while the library accepts them.
     */
    public void clear(int viewId, int anchor) {
        ConstraintLayout.LayoutParams c = get(viewId);
        switch (anchor) {
            case LEFT:
                c.leftToLeft = UNSET;
                c.leftToRight = UNSET;
                c.leftMargin = 0;
                break;
            case RIGHT:
                c.rightToLeft = UNSET;
                c.rightToRight = UNSET;
                c.rightMargin = 0;
                break;
            case TOP:
                c.topToTop = UNSET;
                c.topToBottom = UNSET;
                c.topMargin = 0;
                break;
            case BOTTOM:
                c.bottomToTop = UNSET;
                c.bottomToBottom = UNSET;
                c.bottomMargin = 0;
                break;
            default:
                throw new IllegalArgumentException("unknown constraint");
        }
    }

    /** Anchors startSide of startId to endSide of endId (or of the parent) with a margin. */
    public void connect(int startId, int startSide, int endId, int endSide, int margin) {
        clear(startId, startSide);
        ConstraintLayout.LayoutParams c = get(startId);
        // There is no side check here: LEFT joined to TOP becomes leftToLeft, whereas the library
        // throws IllegalArgumentException when a horizontal side is joined to a vertical one.
        boolean toStart = endSide == LEFT || endSide == TOP;
        switch (startSide) {
            case LEFT:
                if (toStart) c.leftToLeft = endId; else c.leftToRight = endId;
                c.leftMargin = margin;
                break;
            case RIGHT:
                if (toStart) c.rightToLeft = endId; else c.rightToRight = endId;
                c.rightMargin = margin;
                break;
            case TOP:
                if (toStart) c.topToTop = endId; else c.topToBottom = endId;
                c.topMargin = margin;
                break;
            default:
                if (toStart) c.bottomToTop = endId; else c.bottomToBottom = endId;
                c.bottomMargin = margin;
                break;
        }
    }

    public void applyTo(ConstraintLayout layout) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            ConstraintLayout.LayoutParams c = mConstraints.get(child.getId());
            if (c != null && child.getLayoutParams() instanceof ConstraintLayout.LayoutParams) {
                ((ConstraintLayout.LayoutParams) child.getLayoutParams()).copyConstraints(c);
            }
        }
        layout.requestLayout();
    }

    private ConstraintLayout.LayoutParams get(int viewId) {
        ConstraintLayout.LayoutParams c = mConstraints.get(viewId);
        if (c == null) {
            c = new ConstraintLayout.LayoutParams(0, 0);
            mConstraints.put(viewId, c);
        }
        return c;
    }
}
