/*
 * Draws a theme-supplied divider between RecyclerView items and reserves space for it. The
 * constructor reads the drawable once. getItemOffsets adds the divider's intrinsic size below each
 * item, or to its right in the other orientation, and onDraw paints the drawable into that gap
 * from each child's current edges and margins. Orientation 1 selects the vertical-list layout and
 * is the only value the constructor sets.
 */
package com.velledex.cacheengine.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * A one-entry attribute array, so index 0 of the obtained TypedArray is the theme's
     * listDivider drawable.
     */
    private static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };

    private Drawable divider;
    private int orientation;

    public DividerItemDecoration(Context context) {
        TypedArray a = context.obtainStyledAttributes(ATTRS);
        this.divider = a.getDrawable(0);
        // The TypedArray is recycled right after the drawable is read and must not be used
        // afterwards.
        a.recycle();
        orientation = 1;
    }

    @Override
    public final void onDraw(Canvas c, RecyclerView parent) {
        int left;
        int right;
        int bottom;
        int left2;
        View child;
        RecyclerView.LayoutParams params;
        if (orientation == 1) {
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();
            bottom = parent.getChildCount();

            // The loop stops one short of the child count, so no divider is painted under the last
            // attached child. Example: a child bottom of 200, a bottomMargin of 8 and an intrinsic
            // height of 2 give bounds from 208 to 210, spanning the padded width.
            for (int i = 0; i < bottom - 1; ++i) {
                child = parent.getChildAt(i);
                params = (RecyclerView.LayoutParams) child.getLayoutParams();
                left2 = child.getBottom() + params.bottomMargin;
                int bottom2 = left2 + this.divider.getIntrinsicHeight();
                this.divider.setBounds(left, left2, right, bottom2);
                this.divider.draw(c);
            }
        } else {
            left = parent.getPaddingTop();
            right = parent.getHeight() - parent.getPaddingBottom();
            bottom = parent.getChildCount();

            for (int i = 0; i < bottom; ++i) {
                child = parent.getChildAt(i);
                params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // The divider starts at the child's right edge plus its right margin and spans the
                // padded height. Its width here is taken from the intrinsic height.
                left2 = child.getRight() + params.rightMargin;
                int right2 = left2 + this.divider.getIntrinsicHeight();
                this.divider.setBounds(left2, left, right2, right);
                this.divider.draw(c);
            }
        }
    }

    // Reserves room for the divider after each item.
    @Override
    public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Offsets are given to every item, so in the vertical case the last item still gets a
        // bottom gap even though onDraw paints no divider there.
        if (orientation == 1) {
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }

    }
}
