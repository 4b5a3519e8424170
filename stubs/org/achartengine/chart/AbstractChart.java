package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Stand-in for achartengine (not served by any registry): something that paints itself into a
 * rectangle of a canvas.
 */
public abstract class AbstractChart {

    public abstract void draw(Canvas canvas, int x, int y, int width, int height, Paint paint);
}
