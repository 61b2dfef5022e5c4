/*
 * Draws a transparent overlay with an optional rule-of-thirds grid and optional safe-margin frames
 * for a set of aspect ratios. The refresh, showGrid and showSafeMargins methods store flags or
 * settings and call invalidate, so onDraw repaints with the new state. drawSafeMargins parses each
 * ratio string, compares it with the view's long-to-short side ratio, and calls drawSafeMargin for
 * each frame, which centres a rectangle inset by a percentage. All drawing shares one Paint, so
 * each routine sets its colour and alpha before drawing.
 */
package com.dorsara.streamer.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

public class GridOverlay extends View {

    private final String TAG = "GridOverlay";
    private final Paint mPaint = new Paint();
    private boolean mDrawGrid;
    private boolean mDrawSafeMargins;
    private Set<String> mSafeMarginsRatios = new HashSet<>();
    /**
     * Inset as a percentage of the side the frame is fitted to; 5 means 5 percent on each side.
     */
    private int mSafeMarginIndent = 5;

    public GridOverlay(Context context) {
        super(context);
        init(context);
    }

    public GridOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // For example, density 3 gives a stroke of 2 * 3 + 0.5 = 6.5 pixels.
        final float lineWidth = (4 / 2.0f) * metrics.density + 0.5f;
        mPaint.setStrokeWidth(lineWidth);
    }

    public void refresh(
            boolean drawGrid,
            boolean drawSafeMargin,
            final Set<String> safeMargins,
            int safeMarginsIndent
    ) {
        mDrawGrid = drawGrid;
        mDrawSafeMargins = drawSafeMargin;
        // The set is kept by reference, not copied, and must not be null while safe margins are
        // shown, because onDraw calls isEmpty on it.
        mSafeMarginsRatios = safeMargins;
        mSafeMarginIndent = safeMarginsIndent;
        // Only the drawing changes, not the size: invalidate() redraws, requestLayout() may not.
        invalidate();
    }

    public void showGrid(boolean draw) {
        mDrawGrid = draw;
        invalidate();
    }

    public void showSafeMargins(boolean draw) {
        mDrawSafeMargins = draw;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);
        if (mDrawGrid) {
            drawGrid(canvas);
        }
        if (mDrawSafeMargins && (!mSafeMarginsRatios.isEmpty())) {
            drawSafeMargins(canvas);
        }
    }

    private void drawGrid(Canvas canvas) {
        mPaint.setColor(Color.WHITE);
        mPaint.setAlpha(100);
        final int viewWidth = getWidth();
        final int viewHeight = getHeight();
        // Integer division: a width of 1080 gives a step of 360, so vertical lines fall at 360 and
        // 720.
        final int horizontalGridStep = viewWidth / 3;
        final int verticalGridStep = viewHeight / 3;
        for (int i = 1; i < 3; i++) {
            // draw horizontal line
            final float startX = 0;
            final float stopX = viewWidth;
            final float startY = i * verticalGridStep;
            final float stopY = startY;
            canvas.drawLine(startX, startY, stopX, stopY, mPaint);

            // draw vertical line
            final float startHX = i * horizontalGridStep;
            final float stopHX = startHX;
            final float startHY = 0;
            final float stopHY = viewHeight;
            canvas.drawLine(startHX, startHY, stopHX, stopHY, mPaint);
        }
    }

    private void drawSafeMargins(Canvas canvas) {
        final int viewHeight = getHeight();
        final int viewWidth = getWidth();
        final double screenRatio;
        // The ratio is always long side over short side, so it is at least 1 whatever the
        // orientation, and the ratio strings are read the same way.
        if (viewWidth > viewHeight) {
            screenRatio = (double) viewWidth / (double) viewHeight;
        } else {
            screenRatio = (double) viewHeight / (double) viewWidth;
        }
        boolean needSolidBoard = false;
        for (String ratioStr : mSafeMarginsRatios) {
            double ratio;
            try {
                ratio = Double.parseDouble(ratioStr);
            } catch (NumberFormatException exception) {
                // A string that is not a number is skipped and draws nothing.
                continue;
            }
            // A 1920x1080 view gives 1.7778, so "1.78" matches with a difference of about 0.0022.
            if (Math.abs(ratio - screenRatio) < 0.01) {
                needSolidBoard = true;
            } else {
                drawSafeMargin(canvas, ratio, screenRatio, Color.YELLOW, 100);
            }
        }
        // The matching frame is drawn once, after the loop, so its red line sits above the yellow
        // ones even if several strings match.
        if (needSolidBoard) {
            drawSafeMargin(canvas, screenRatio, screenRatio, Color.RED, 150);
        }
    }

    private void drawSafeMargin(Canvas canvas, double ratio, double screenRatio, int color, int alpha) {
        mPaint.setColor(color);
        mPaint.setAlpha(alpha);
        final int viewHeight = getHeight();
        final int viewWidth = getWidth();
        int startX, startY, width, height;
        // A ratio no wider than the screen is fitted to the short side. For 1920x1080 with indent
        // 5 and ratio 1.3333: startY 54, height 972, width 1296, startX 312.
        if ((ratio < screenRatio) || (Math.abs(ratio - screenRatio) < 0.01)) {
            if (viewWidth > viewHeight) {
                startY = (int) Math.round((double) (mSafeMarginIndent * viewHeight) / 100.0);
                height = viewHeight - 2 * startY;
                width = (int) Math.round(height * ratio);
                startX = (viewWidth - width) / 2;
            } else {
                startX = (int) Math.round((double) (mSafeMarginIndent * viewWidth) / 100.0);
                width = viewWidth - 2 * startX;
                height = (int) Math.round(width * ratio);
                startY = (viewHeight - height) / 2;
            }
        } else {
            // A wider ratio is fitted to the long side. For 1920x1080 with indent 5 and ratio 2.0:
            // startX 96, width 1728, height 864, startY 108.
            if (viewWidth > viewHeight) {
                startX = (int) Math.round((double) (mSafeMarginIndent * viewWidth) / 100.0);
                width = viewWidth - 2 * startX;
                height = (int) Math.round(width / ratio);
                startY = (viewHeight - height) / 2;
            } else {
                startY = (int) Math.round((double) (mSafeMarginIndent * viewHeight) / 100.0);
                height = viewHeight - 2 * startY;
                width = (int) Math.round(height / ratio);
                startX = (viewWidth - width) / 2;
            }
        }
        final float hStartX = startX;
        final float hStopX = startX + width;
        final float hStartY = startY;
        final float hStopY = hStartY;
        // The four edges are drawn as separate lines, starting with the top edge.
        canvas.drawLine(hStartX, hStartY, hStopX, hStopY, mPaint);

        final float vStopY = startY + height;
        canvas.drawLine(hStartX, hStartY, hStartX, vStopY, mPaint); // left

        canvas.drawLine(hStopX, hStartY, hStopX, vStopY, mPaint); // right
        canvas.drawLine(hStartX, vStopY, hStopX, vStopY, mPaint); // bottom
    }
}
