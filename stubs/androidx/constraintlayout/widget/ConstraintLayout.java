/*
 * Stand-in for AndroidX ConstraintLayout (androidx.constraintlayout:constraintlayout), which is
 * not served here. Does only what this project's layouts need: each child is placed by its
 * left/right/top/bottom (start/end taken as left/right) anchors to the parent, a sibling or a
 * Guideline, with margins; anchored on both sides it is centred by its bias, or with a size of
 * 0dp (match constraint) it fills the span (a child that then measures smaller, e.g. an aspect
 * frame, is centred). Guidelines sit at guide_begin, guide_end or guide_percent. The constraint
 * attributes are read by name (layout_constraintTop_toTopOf, layout_constraintGuide_percent, ...)
 * in any namespace, so an undeclared one such as xmlns:app="urn:constraint" works without attrs
 * in the resources.
 */
package androidx.constraintlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConstraintLayout extends ViewGroup {
    private int[] mLeft = new int[0];
    private int[] mTop = new int[0];
    private int[] mRight = new int[0];
    private int[] mBottom = new int[0];
    private int[] mState = new int[0];

    /**
     * Only the inflater's constructor exists here; the library also offers a (Context) constructor
     * and style-attribute ones.
     */
    public ConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public static final int PARENT_ID = 0;
        public static final int UNSET = -1;
        public static final int MATCH_CONSTRAINT = 0;
        public static final int HORIZONTAL = 0;
        public static final int VERTICAL = 1;

        public int leftToLeft = UNSET;
        public int leftToRight = UNSET;
        public int rightToLeft = UNSET;
        public int rightToRight = UNSET;
        public int topToTop = UNSET;
        public int topToBottom = UNSET;
        public int bottomToTop = UNSET;
        public int bottomToBottom = UNSET;
        public float horizontalBias = 0.5f;
        public float verticalBias = 0.5f;
        public int guideBegin = UNSET;
        public int guideEnd = UNSET;
        public float guidePercent = UNSET;
        public int orientation = UNSET;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            if (source instanceof MarginLayoutParams) {
                MarginLayoutParams margins = (MarginLayoutParams) source;
                setMargins(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin);
            }
            if (source instanceof LayoutParams) {
                copyConstraints((LayoutParams) source);
            }
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                String name = attrs.getAttributeName(i);
                switch (name) {
                    case "layout_constraintLeft_toLeftOf":
                    case "layout_constraintStart_toStartOf":
                        leftToLeft = anchor(attrs, i);
                        break;
                    case "layout_constraintLeft_toRightOf":
                    case "layout_constraintStart_toEndOf":
                        leftToRight = anchor(attrs, i);
                        break;
                    case "layout_constraintRight_toLeftOf":
                    case "layout_constraintEnd_toStartOf":
                        rightToLeft = anchor(attrs, i);
                        break;
                    case "layout_constraintRight_toRightOf":
                    case "layout_constraintEnd_toEndOf":
                        rightToRight = anchor(attrs, i);
                        break;
                    case "layout_constraintTop_toTopOf":
                        topToTop = anchor(attrs, i);
                        break;
                    case "layout_constraintTop_toBottomOf":
                        topToBottom = anchor(attrs, i);
                        break;
                    case "layout_constraintBottom_toTopOf":
                        bottomToTop = anchor(attrs, i);
                        break;
                    case "layout_constraintBottom_toBottomOf":
                        bottomToBottom = anchor(attrs, i);
                        break;
                    // A bias or guide percent given as a resource reference makes Float.parseFloat
                    // throw NumberFormatException here, whereas the library resolves references.
                    case "layout_constraintHorizontal_bias":
                        horizontalBias = Float.parseFloat(attrs.getAttributeValue(i));
                        break;
                    case "layout_constraintVertical_bias":
                        verticalBias = Float.parseFloat(attrs.getAttributeValue(i));
                        break;
                    case "layout_constraintGuide_begin":
                        guideBegin = dimension(context, attrs.getAttributeValue(i));
                        break;
                    case "layout_constraintGuide_end":
                        guideEnd = dimension(context, attrs.getAttributeValue(i));
                        break;
                    case "layout_constraintGuide_percent":
                        guidePercent = Float.parseFloat(attrs.getAttributeValue(i));
                        break;
                    case "orientation":
                        String value = attrs.getAttributeValue(i);
                        orientation = "vertical".equals(value) || "1".equals(value) ? VERTICAL : HORIZONTAL;
                        break;
                    // Every other attribute, such as layout_constraintDimensionRatio, chain
                    // styles, baseline anchors or gone margins, is dropped here, where the library
                    // honours it.
                    default:
                        break;
                }
            }
        }

        /** "parent" or a view id reference. */
        private static int anchor(AttributeSet attrs, int index) {
            if ("parent".equals(attrs.getAttributeValue(index))) {
                return PARENT_ID;
            }
            int id = attrs.getAttributeResourceValue(index, 0);
            return id != 0 ? id : attrs.getAttributeIntValue(index, UNSET);
        }

        private static final Pattern DIMENSION = Pattern.compile("(-?[0-9.]+)(dp|dip|px|sp)?");

        private static int dimension(Context context, String value) {
            Matcher m = DIMENSION.matcher(value);
            if (!m.matches()) {
                throw new IllegalArgumentException("Not a dimension: " + value);
            }
            float number = Float.parseFloat(m.group(1));
            int unit = m.group(2) == null || "px".equals(m.group(2)) ? TypedValue.COMPLEX_UNIT_PX
                    : "sp".equals(m.group(2)) ? TypedValue.COMPLEX_UNIT_SP : TypedValue.COMPLEX_UNIT_DIP;
            return Math.round(TypedValue.applyDimension(unit, number, context.getResources().getDisplayMetrics()));
        }

        void copyConstraints(LayoutParams source) {
            leftToLeft = source.leftToLeft;
            leftToRight = source.leftToRight;
            rightToLeft = source.rightToLeft;
            rightToRight = source.rightToRight;
            topToTop = source.topToTop;
            topToBottom = source.topToBottom;
            bottomToTop = source.bottomToTop;
            bottomToBottom = source.bottomToBottom;
            horizontalBias = source.horizontalBias;
            verticalBias = source.verticalBias;
            guideBegin = source.guideBegin;
            guideEnd = source.guideEnd;
            guidePercent = source.guidePercent;
            orientation = source.orientation;
            setMargins(source.leftMargin, source.topMargin, source.rightMargin, source.bottomMargin);
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getChildCount();
        mLeft = new int[count];
        mTop = new int[count];
        mRight = new int[count];
        mBottom = new int[count];
        mState = new int[count];
        int padH = getPaddingLeft() + getPaddingRight();
        int padV = getPaddingTop() + getPaddingBottom();
        // Children first take their own size (a match-constraint side wraps its content for now).
        int wrapWidth = 0;
        int wrapHeight = 0;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            child.measure(
                    getChildMeasureSpec(widthMeasureSpec, padH + lp.leftMargin + lp.rightMargin,
                            lp.width == LayoutParams.MATCH_CONSTRAINT ? LayoutParams.WRAP_CONTENT : lp.width),
                    getChildMeasureSpec(heightMeasureSpec, padV + lp.topMargin + lp.bottomMargin,
                            lp.height == LayoutParams.MATCH_CONSTRAINT ? LayoutParams.WRAP_CONTENT : lp.height));
            wrapWidth = Math.max(wrapWidth, child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
            wrapHeight = Math.max(wrapHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
        }
        // The wrap size is the widest and tallest single child plus margins, GONE children
        // included, not the extent of the solved layout as in the library: two 100px-tall children
        // stacked by topToBottom in a wrap_content layout give 100px here and 200px there.
        int width = resolveSize(Math.max(wrapWidth + padH, getSuggestedMinimumWidth()), widthMeasureSpec);
        int height = resolveSize(Math.max(wrapHeight + padV, getSuggestedMinimumHeight()), heightMeasureSpec);

        // Match-constraint sides take the span between their anchors.
        solve(width, height, true);
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            boolean fillX = lp.width == LayoutParams.MATCH_CONSTRAINT && hasBothX(lp);
            boolean fillY = lp.height == LayoutParams.MATCH_CONSTRAINT && hasBothY(lp);
            if (fillX || fillY) {
                child.measure(
                        fillX ? MeasureSpec.makeMeasureSpec(Math.max(0, mRight[i] - mLeft[i]), MeasureSpec.EXACTLY)
                                : MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(), MeasureSpec.EXACTLY),
                        fillY ? MeasureSpec.makeMeasureSpec(Math.max(0, mBottom[i] - mTop[i]), MeasureSpec.EXACTLY)
                                : MeasureSpec.makeMeasureSpec(child.getMeasuredHeight(), MeasureSpec.EXACTLY));
            }
        }
        // Then everything is placed with the sizes the children took.
        solve(width, height, false);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount() && i < mLeft.length; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.layout(mLeft[i], mTop[i], mLeft[i] + child.getMeasuredWidth(), mTop[i] + child.getMeasuredHeight());
            }
        }
    }

    private static boolean hasBothX(LayoutParams lp) {
        return (lp.leftToLeft != LayoutParams.UNSET || lp.leftToRight != LayoutParams.UNSET)
                && (lp.rightToLeft != LayoutParams.UNSET || lp.rightToRight != LayoutParams.UNSET);
    }

    private static boolean hasBothY(LayoutParams lp) {
        return (lp.topToTop != LayoutParams.UNSET || lp.topToBottom != LayoutParams.UNSET)
                && (lp.bottomToTop != LayoutParams.UNSET || lp.bottomToBottom != LayoutParams.UNSET);
    }

    /** Fills mLeft/mRight and then mTop/mBottom; spans=true gives the anchor spans of 0dp sides. */
    private void solve(int width, int height, boolean spans) {
        Arrays.fill(mState, 0);
        for (int i = 0; i < mState.length; i++) {
            resolve(i, true, width, spans);
        }
        Arrays.fill(mState, 0);
        for (int i = 0; i < mState.length; i++) {
            resolve(i, false, height, spans);
        }
    }

    private void resolve(int i, boolean horizontal, int parentSize, boolean spans) {
        if (mState[i] != 0) {
            return;
        }
        mState[i] = 1;
        View child = getChildAt(i);
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        int[] start = horizontal ? mLeft : mTop;
        int[] end = horizontal ? mRight : mBottom;
        int padStart = horizontal ? getPaddingLeft() : getPaddingTop();
        int padEnd = horizontal ? getPaddingRight() : getPaddingBottom();
        if (child instanceof Guideline) {
            int position = padStart;
            if (lp.orientation == (horizontal ? LayoutParams.VERTICAL : LayoutParams.HORIZONTAL)) {
                if (lp.guideBegin != LayoutParams.UNSET) {
                    position = padStart + lp.guideBegin;
                } else if (lp.guideEnd != LayoutParams.UNSET) {
                    position = parentSize - padEnd - lp.guideEnd;
                } else if (lp.guidePercent != LayoutParams.UNSET) {
                    position = padStart + Math.round(lp.guidePercent * (parentSize - padStart - padEnd));
                }
            }
            start[i] = position;
            end[i] = position;
            mState[i] = 2;
            return;
        }
        int a = horizontal
                ? edge(lp.leftToLeft, lp.leftToRight, true, parentSize, spans)
                : edge(lp.topToTop, lp.topToBottom, false, parentSize, spans);
        int b = horizontal
                ? edge(lp.rightToLeft, lp.rightToRight, true, parentSize, spans)
                : edge(lp.bottomToTop, lp.bottomToBottom, false, parentSize, spans);
        int marginStart = horizontal ? lp.leftMargin : lp.topMargin;
        int marginEnd = horizontal ? lp.rightMargin : lp.bottomMargin;
        int size = child.getVisibility() == GONE ? 0
                : horizontal ? child.getMeasuredWidth() : child.getMeasuredHeight();
        boolean fill = (horizontal ? lp.width : lp.height) == LayoutParams.MATCH_CONSTRAINT;
        float bias = horizontal ? lp.horizontalBias : lp.verticalBias;
        if (a != Integer.MIN_VALUE && b != Integer.MIN_VALUE) {
            a += marginStart;
            b -= marginEnd;
            if (fill && spans) {
                size = b - a;
            }
            start[i] = a + Math.round((b - a - size) * bias);
        } else if (a != Integer.MIN_VALUE) {
            start[i] = a + marginStart;
        } else if (b != Integer.MIN_VALUE) {
            start[i] = b - marginEnd - size;
        } else {
            start[i] = padStart + marginStart;
        }
        end[i] = start[i] + size;
        mState[i] = 2;
    }

    /**
     * The position an anchor points at: toTargetStart names a target whose left (top) side is
     * meant, toTargetEnd one whose right (bottom) side is. Integer.MIN_VALUE when there is none.
     */
    private int edge(int toTargetStart, int toTargetEnd, boolean horizontal, int parentSize, boolean spans) {
        int target = toTargetStart != LayoutParams.UNSET ? toTargetStart : toTargetEnd;
        if (target == LayoutParams.UNSET) {
            return Integer.MIN_VALUE;
        }
        boolean startSide = toTargetStart != LayoutParams.UNSET;
        if (target == LayoutParams.PARENT_ID) {
            return startSide ? (horizontal ? getPaddingLeft() : getPaddingTop())
                    : parentSize - (horizontal ? getPaddingRight() : getPaddingBottom());
        }
        for (int j = 0; j < getChildCount(); j++) {
            if (getChildAt(j).getId() == target) {
                if (mState[j] == 1) {
                    return Integer.MIN_VALUE;
                }
                resolve(j, horizontal, parentSize, spans);
                return startSide ? (horizontal ? mLeft[j] : mTop[j]) : (horizontal ? mRight[j] : mBottom[j]);
            }
        }
        return Integer.MIN_VALUE;
    }
}
