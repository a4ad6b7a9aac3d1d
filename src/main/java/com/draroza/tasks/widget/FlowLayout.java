/*
 * Arranges children in rows: onMeasure measures each visible child, replays the wrapping to find
 * the total height, and stores a row height. onLayout then repeats the same wrap using measured
 * sizes and that stored row height, so it depends on a prior measure pass. Children must carry
 * FlowLayoutParams, which the layout enforces by replacing any other params.
 */
package com.draroza.tasks.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Places children left to right, wrapping to a new row when the width is exceeded.
 */
public class FlowLayout extends ViewGroup {

    /**
     * Tallest measured child height plus its vertical spacing, taken across all children rather
     * than per row, so every row steps down by the same amount.
     */
    private int rowHeight;

    public FlowLayout(Context context) {
        super(context);
    }

    public static final class FlowLayoutParams extends LayoutParams {

        /**
         * Fixed one-pixel gaps; the (0, 0) size passed to super is never read, because onMeasure
         * builds its own specs.
         */
        public final int horizontalSpacing = 1;
        public final int verticalSpacing = 1;

        public FlowLayoutParams() {
            super(0, 0);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Wrapping needs a bounded width to compare against. This check runs only when Java
        // assertions are enabled.
        assert
                MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;

        final int width = MeasureSpec.getSize(widthMeasureSpec)
                - getPaddingLeft()
                - getPaddingRight();
        int height = MeasureSpec.getSize(heightMeasureSpec)
                - getPaddingTop()
                - getPaddingBottom();
        final int count = getChildCount();

        int xPos = getPaddingLeft(), yPos = getPaddingTop();

        // Children get an AT_MOST content height only when this view is AT_MOST; for EXACTLY or
        // UNSPECIFIED they measure with UNSPECIFIED and take their own height.
        int childHeightMeasureSpec;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height,
                            MeasureSpec.AT_MOST);
        } else {
            childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0,
                            MeasureSpec.UNSPECIFIED);
        }

        // Never reset when a row wraps, which is why rowHeight is a global maximum.
        int maxHeight = 0;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                FlowLayoutParams flp = (FlowLayoutParams) child.getLayoutParams();
                child.measure(MeasureSpec.makeMeasureSpec(width,
                        MeasureSpec.AT_MOST), childHeightMeasureSpec);
                int childWidth = child.getMeasuredWidth();
                maxHeight = Math.max(maxHeight,
                        child.getMeasuredHeight() + flp.verticalSpacing);

                // Wraps when the child's right edge would pass the width. Example: width 100, xPos
                // 60, child 50 gives 110 > 100, so the child starts a new row at the left padding
                // and yPos grows by maxHeight.
                if (xPos + childWidth > width) {
                    xPos = getPaddingLeft();
                    yPos += maxHeight;
                }

                // Spacing is added after every child, including the last in a row.
                xPos += childWidth + flp.horizontalSpacing;
            }
        }

        rowHeight = maxHeight;

        // UNSPECIFIED takes the content height; AT_MOST shrinks to the content when it is smaller;
        // EXACTLY keeps the spec size minus vertical padding.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            height = yPos + maxHeight;
        } else if (MeasureSpec.getMode(heightMeasureSpec)
                == MeasureSpec.AT_MOST) {
            if (yPos + maxHeight < height) {
                height = yPos + maxHeight;
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new FlowLayoutParams();
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        // Any incoming params are discarded in favour of fresh FlowLayoutParams, so width, height
        // and margins from p are lost.
        return new FlowLayoutParams();
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        // Rejecting other types makes ViewGroup convert them through generateLayoutParams, which
        // keeps the casts in onMeasure and onLayout valid.
        if (p instanceof FlowLayoutParams) {
            return true;
        }
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        // Here width is the full r - l, padding included, while onMeasure wrapped against the
        // width minus padding.
        int width = r - l;

        int xPos = getPaddingLeft(), yPos = getPaddingTop();

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                FlowLayoutParams flp = (FlowLayoutParams) child.getLayoutParams();

                if (xPos + childWidth > width) {
                    xPos = getPaddingLeft();
                    yPos += rowHeight;
                }

                // Each child is placed at its measured size and top-aligned within its row.
                child.layout(xPos, yPos, xPos + childWidth, yPos + childHeight);

                xPos += childWidth + flp.horizontalSpacing;
            }
        }
    }

}
