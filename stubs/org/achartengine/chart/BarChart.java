package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Stand-in for achartengine (not served by any registry): one filled bar per point, from the
 * bottom of the chart up to the point's value.
 */
public class BarChart extends XYChart {

    public enum Type {
        DEFAULT
    }

    /**
     * The type is stored but never read. achartengine also offers STACKED, which draws
     * differently.
     */
    private final Type type;

    public BarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, Type type) {
        super(dataset, renderer);
        this.type = type;
    }

    @Override
    protected void drawSeries(Canvas canvas, Paint paint, XYSeries series, int seriesIndex) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(renderer.getSeriesRendererAt(seriesIndex).getColor());
        float halfWidth;
        if (renderer.getBarWidth() > 0) {
            halfWidth = renderer.getBarWidth() / 2;
        } else {
            halfWidth = (float) ((right - left) / (maxX - minX) / (2 * (1 + renderer.getBarSpacing())));
        }
        for (int i = 0; i < series.getItemCount(); i++) {
            float x = toScreenX(series.getX(i));
            canvas.drawRect(x - halfWidth, toScreenY(series.getY(i)), x + halfWidth, toScreenY(Math.max(minY, 0)), paint);
        }
    }
}
