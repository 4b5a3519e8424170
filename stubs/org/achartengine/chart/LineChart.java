package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Stand-in for achartengine (not served by any registry): joins each series' points with a line,
 * fills below it where asked and marks the points.
 */
public class LineChart extends XYChart {

    public LineChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(dataset, renderer);
    }

    @Override
    protected void drawSeries(Canvas canvas, Paint paint, XYSeries series, int seriesIndex) {
        if (series.getItemCount() == 0) {
            return;
        }
        XYSeriesRenderer seriesRenderer = (XYSeriesRenderer) renderer.getSeriesRendererAt(seriesIndex);
        Path line = new Path();
        for (int i = 0; i < series.getItemCount(); i++) {
            float x = toScreenX(series.getX(i));
            float y = toScreenY(series.getY(i));
            if (i == 0) {
                line.moveTo(x, y);
            } else {
                line.lineTo(x, y);
            }
        }
        for (XYSeriesRenderer.FillOutsideLine fill : seriesRenderer.getFillOutsideLines()) {
            Path area = new Path(line);
            area.lineTo(toScreenX(series.getX(series.getItemCount() - 1)), bottom);
            area.lineTo(toScreenX(series.getX(0)), bottom);
            area.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fill.getColor());
            canvas.drawPath(area, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(seriesRenderer.getLineWidth());
        paint.setColor(seriesRenderer.getColor());
        canvas.drawPath(line, paint);
        // Points are always circles of pointSize here, whatever the series' PointStyle.
        // achartengine draws the renderer's point style.
        if (seriesRenderer.isFillPoints()) {
            paint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < series.getItemCount(); i++) {
                canvas.drawCircle(toScreenX(series.getX(i)), toScreenY(series.getY(i)), renderer.getPointSize() / 2, paint);
            }
        }
    }
}
