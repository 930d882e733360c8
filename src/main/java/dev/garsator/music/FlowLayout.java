/*
 * A ViewGroup whose onMeasure works out every child's position and stores it in the child's
 * LayoutParams; onLayout only places children there, offset by the padding. Non-floating children
 * run left to right and wrap when the next one would pass the width. A run of floating children
 * forms a column that opens where the run began. Children must carry FlowLayout.LayoutParams, and
 * measuring must happen before layout.
 */
package dev.garsator.music;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Places children left to right and wraps when a row is full or after a breakAfter child. A
 * floating child stacks in a column beside the children before it in the row.
 */
public class FlowLayout extends ViewGroup {

    public static class LayoutParams extends ViewGroup.LayoutParams {
        /** Space right of and below the child. */
        public int hSpacing, vSpacing;
        public boolean breakAfter, floating;
        /**
         * Position inside the padded area, written by onMeasure and read by onLayout.
         */
        private int x, y;

        public LayoutParams(int hSpacing, int vSpacing) {
            super(WRAP_CONTENT, WRAP_CONTENT);
            this.hSpacing = hSpacing;
            this.vSpacing = vSpacing;
        }
    }

    public FlowLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int padH = getPaddingLeft() + getPaddingRight();
        // With an UNSPECIFIED width nothing wraps except after a breakAfter child.
        int maxW = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec) - padH;
        int x = 0, y = 0, rowH = 0, right = 0, bottom = 0;
        // colX below zero means no column is open; the first floating child of a run opens one at
        // the current x and y.
        int colX = -1, colY = 0, colW = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE)
                continue;
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            if (lp.floating) {
                if (colX < 0) {
                    colX = x;
                    colY = y;
                    colW = 0;
                }
                lp.x = colX;
                lp.y = colY;
                colY += h + lp.vSpacing;
                colW = Math.max(colW, w + lp.hSpacing);
                // x moves past the widest child in the column, so the next non-floating child sits
                // to its right.
                x = colX + colW;
                // The row grows to the column's height: two floats of height 50 with vSpacing 3
                // give rowH 106.
                rowH = Math.max(rowH, colY - y);
            } else {
                colX = -1;
                // The x > 0 test keeps a child wider than the row on the current, empty row
                // instead of wrapping it.
                if (x > 0 && x + w > maxW) {
                    x = 0;
                    y += rowH;
                    rowH = 0;
                }
                lp.x = x;
                lp.y = y;
                x += w + lp.hSpacing;
                rowH = Math.max(rowH, h + lp.vSpacing);
            }
            // right and bottom leave out the trailing spacing, so the measured size ends at the
            // children's edges.
            right = Math.max(right, lp.x + w);
            bottom = Math.max(bottom, lp.y + h);
            if (lp.breakAfter) {
                x = 0;
                y += rowH;
                rowH = 0;
                colX = -1;
            }
        }
        setMeasuredDimension(resolveSize(right + padH, widthMeasureSpec),
                resolveSize(bottom + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE)
                continue;
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int left = getPaddingLeft() + lp.x, top = getPaddingTop() + lp.y;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(0, 0);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Only width and height are carried over; spacing and both flags start at zero or false.
        LayoutParams lp = new LayoutParams(0, 0);
        lp.width = p.width;
        lp.height = p.height;
        return lp;
    }
}
