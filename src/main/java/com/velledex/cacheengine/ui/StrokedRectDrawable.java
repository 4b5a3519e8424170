/*
 * Fills a rectangle with one solid colour, given as three identical gradient stops, and outlines
 * it with a 2-pixel stroke of that same colour.
 */
package com.velledex.cacheengine.ui;

import android.graphics.drawable.GradientDrawable;

public final class StrokedRectDrawable extends GradientDrawable {
    public StrokedRectDrawable(int fillColor) {
        super(Orientation.TOP_BOTTOM, new int[]{
                fillColor, fillColor, fillColor
        });

        this.setStroke(2, fillColor);
        this.setShape(GradientDrawable.RECTANGLE);
    }
}
