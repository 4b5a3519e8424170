package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.achartengine.model.MultipleCategorySeries;
import org.achartengine.renderer.DefaultRenderer;

/**
 * Stand-in for achartengine (not served by any registry): one ring per category, each value a
 * slice in the colour of the series renderer at its position, starting at the start angle.
 */
public class DoughnutChart extends AbstractChart {

    private final MultipleCategorySeries series;
    private final DefaultRenderer renderer;

    public DoughnutChart(MultipleCategorySeries series, DefaultRenderer renderer) {
        this.series = series;
        this.renderer = renderer;
    }

    @Override
    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        int rings = series.getCategoriesCount();
        if (rings == 0) {
            return;
        }
        float radius = Math.min(width, height) / 2f * Math.min(renderer.getScale(), 1f) * 0.9f;
        float ringWidth = radius / (2f * rings);
        float centerX = x + width / 2f;
        float centerY = y + height / 2f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ringWidth);
        for (int ring = 0; ring < rings; ring++) {
            double[] values = series.getValues(ring);
            double total = 0;
            for (double value : values) {
                total += value;
            }
            float r = radius - ring * ringWidth - ringWidth / 2;
            RectF oval = new RectF(centerX - r, centerY - r, centerX + r, centerY + r);
            float angle = renderer.getStartAngle();
            for (int i = 0; i < values.length; i++) {
                float sweep = total <= 0 ? 0 : (float) (values[i] / total * 360.0);
                paint.setColor(renderer.getSeriesRendererAt(i % renderer.getSeriesRendererCount()).getColor());
                canvas.drawArc(oval, angle, sweep, false, paint);
                angle += sweep;
            }
        }
    }
}
