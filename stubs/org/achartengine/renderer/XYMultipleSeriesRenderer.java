package org.achartengine.renderer;

import android.graphics.Paint;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for achartengine (not served by any registry): axis ranges, text labels and bar sizes
 * of an XY chart. An axis bound left unset is taken from the data.
 */
public class XYMultipleSeriesRenderer extends DefaultRenderer {

    private double xMin = Double.NaN;
    private double xMax = Double.NaN;
    private double yMin = Double.NaN;
    private double yMax = Double.NaN;
    private double barSpacing;
    private float barWidth = -1f;
    private float pointSize = 3f;
    /**
     * The grid, tick marks, legend fit, scroll and label counts are stored but unread here.
     * achartengine draws with them.
     */
    private boolean showGrid;
    private boolean showAxes = true;
    private boolean fitLegend;
    private boolean inScroll;
    private boolean showTickMarks = true;
    private int xLabels = 5;
    private int yLabels = 5;
    private float xLabelsPadding;
    private float yLabelsPadding;
    private Paint.Align yLabelsAlign = Paint.Align.CENTER;
    private int xLabelsColor = 0xff000000;
    private final Map<Double, String> xTextLabels = new LinkedHashMap<>();
    private final Map<Double, String> yTextLabels = new LinkedHashMap<>();

    /**
     * The scale argument is ignored, so one range serves all series. achartengine keeps a range
     * per scale.
     */
    public void setXAxisMin(double min, int scale) {
        this.xMin = min;
    }

    public void setXAxisMax(double max, int scale) {
        this.xMax = max;
    }

    public void setYAxisMin(double min, int scale) {
        this.yMin = min;
    }

    public void setYAxisMax(double max, int scale) {
        this.yMax = max;
    }

    public double getXAxisMin() {
        return xMin;
    }

    public double getXAxisMax() {
        return xMax;
    }

    public double getYAxisMin() {
        return yMin;
    }

    public double getYAxisMax() {
        return yMax;
    }

    public void setBarSpacing(double spacing) {
        this.barSpacing = spacing;
    }

    public double getBarSpacing() {
        return barSpacing;
    }

    public void setBarWidth(float width) {
        this.barWidth = width;
    }

    public float getBarWidth() {
        return barWidth;
    }

    public void setPointSize(float size) {
        this.pointSize = size;
    }

    public float getPointSize() {
        return pointSize;
    }

    public void setShowGrid(boolean show) {
        this.showGrid = show;
    }

    public boolean isShowGrid() {
        return showGrid;
    }

    public void setShowAxes(boolean show) {
        this.showAxes = show;
    }

    public boolean isShowAxes() {
        return showAxes;
    }

    public void setFitLegend(boolean fit) {
        this.fitLegend = fit;
    }

    public void setInScroll(boolean inScroll) {
        this.inScroll = inScroll;
    }

    public void setShowTickMarks(boolean show) {
        this.showTickMarks = show;
    }

    public boolean isShowTickMarks() {
        return showTickMarks;
    }

    /**
     * Count of numeric labels on the x axis; 0 leaves only the text labels.
     */
    public void setXLabels(int count) {
        this.xLabels = count;
    }

    public int getXLabels() {
        return xLabels;
    }

    public void setYLabels(int count) {
        this.yLabels = count;
    }

    public int getYLabels() {
        return yLabels;
    }

    public void setXLabelsPadding(float padding) {
        this.xLabelsPadding = padding;
    }

    public float getXLabelsPadding() {
        return xLabelsPadding;
    }

    public void setYLabelsPadding(float padding) {
        this.yLabelsPadding = padding;
    }

    public float getYLabelsPadding() {
        return yLabelsPadding;
    }

    public void setYLabelsAlign(Paint.Align align) {
        this.yLabelsAlign = align;
    }

    public Paint.Align getYLabelsAlign() {
        return yLabelsAlign;
    }

    public void setXLabelsColor(int color) {
        this.xLabelsColor = color;
    }

    public int getXLabelsColor() {
        return xLabelsColor;
    }

    public void addXTextLabel(double x, String text) {
        xTextLabels.put(x, text);
    }

    public Map<Double, String> getXTextLabels() {
        return xTextLabels;
    }

    public void addYTextLabel(double y, String text) {
        yTextLabels.put(y, text);
    }

    public Map<Double, String> getYTextLabels() {
        return yTextLabels;
    }
}
