package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import java.util.Map;

/**
 * Stand-in for achartengine (not served by any registry): maps the dataset's values into the
 * chart area inside the renderer's margins, draws the axes and text labels, and leaves the series
 * to the subclass.
 */
public abstract class XYChart extends AbstractChart {

    protected final XYMultipleSeriesDataset dataset;
    protected final XYMultipleSeriesRenderer renderer;
    protected float left;
    protected float top;
    protected float right;
    protected float bottom;
    protected double minX;
    protected double maxX;
    protected double minY;
    protected double maxY;

    protected XYChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        this.dataset = dataset;
        this.renderer = renderer;
    }

    @Override
    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        if (renderer.isApplyBackgroundColor()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(renderer.getBackgroundColor());
            canvas.drawRect(x, y, x + width, y + height, paint);
        }
        int[] margins = renderer.getMargins();
        top = y + margins[0];
        left = x + margins[1];
        bottom = y + height - margins[2];
        right = x + width - margins[3];
        computeRange();

        // Only the text labels are drawn. achartengine also draws the numeric labels counted by
        // getXLabels/getYLabels, the grid when asked, the legend and the margin colour.
        paint.setTextSize(renderer.getLabelsTextSize());
        if (renderer.isShowAxes()) {
            paint.setColor(renderer.getAxesColor());
            paint.setStrokeWidth(1f);
            canvas.drawLine(left, bottom, right, bottom, paint);
            canvas.drawLine(left, top, left, bottom, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(renderer.getXLabelsColor());
        paint.setTextAlign(Paint.Align.CENTER);
        for (Map.Entry<Double, String> label : renderer.getXTextLabels().entrySet()) {
            canvas.drawText(label.getValue(), toScreenX(label.getKey()),
                    bottom + renderer.getLabelsTextSize() + renderer.getXLabelsPadding(), paint);
        }
        paint.setTextAlign(renderer.getYLabelsAlign());
        for (Map.Entry<Double, String> label : renderer.getYTextLabels().entrySet()) {
            canvas.drawText(label.getValue(), left - renderer.getYLabelsPadding() - 2, toScreenY(label.getKey()), paint);
        }
        for (int i = 0; i < dataset.getSeriesCount() && i < renderer.getSeriesRendererCount(); i++) {
            drawSeries(canvas, paint, dataset.getSeriesAt(i), i);
        }
    }

    private void computeRange() {
        double dataMinX = Double.MAX_VALUE;
        double dataMaxX = -Double.MAX_VALUE;
        double dataMinY = 0;
        double dataMaxY = 0;
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                dataMinX = Math.min(dataMinX, series.getX(i));
                dataMaxX = Math.max(dataMaxX, series.getX(i));
                dataMinY = Math.min(dataMinY, series.getY(i));
                dataMaxY = Math.max(dataMaxY, series.getY(i));
            }
        }
        if (dataMinX > dataMaxX) {
            dataMinX = 0;
            dataMaxX = 1;
        }
        minX = Double.isNaN(renderer.getXAxisMin()) ? dataMinX : renderer.getXAxisMin();
        maxX = Double.isNaN(renderer.getXAxisMax()) ? dataMaxX : renderer.getXAxisMax();
        minY = Double.isNaN(renderer.getYAxisMin()) ? dataMinY : renderer.getYAxisMin();
        maxY = Double.isNaN(renderer.getYAxisMax()) ? dataMaxY : renderer.getYAxisMax();
        if (maxX <= minX) {
            maxX = minX + 1;
        }
        if (maxY <= minY) {
            maxY = minY + 1;
        }
    }

    protected final float toScreenX(double value) {
        return (float) (left + (value - minX) / (maxX - minX) * (right - left));
    }

    protected final float toScreenY(double value) {
        return (float) (bottom - (value - minY) / (maxY - minY) * (bottom - top));
    }

    protected abstract void drawSeries(Canvas canvas, Paint paint, XYSeries series, int seriesIndex);
}
