package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for achartengine (not served by any registry): how one line series is painted.
 */
public class XYSeriesRenderer extends SimpleSeriesRenderer {

    private PointStyle pointStyle = PointStyle.POINT;
    private float lineWidth = 1f;
    private boolean fillPoints;
    private final List<FillOutsideLine> fillOutsideLines = new ArrayList<>();

    public void setPointStyle(PointStyle style) {
        this.pointStyle = style;
    }

    public PointStyle getPointStyle() {
        return pointStyle;
    }

    public void setLineWidth(float width) {
        this.lineWidth = width;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setFillPoints(boolean fill) {
        this.fillPoints = fill;
    }

    public boolean isFillPoints() {
        return fillPoints;
    }

    public void addFillOutsideLine(FillOutsideLine fill) {
        fillOutsideLines.add(fill);
    }

    public List<FillOutsideLine> getFillOutsideLines() {
        return fillOutsideLines;
    }

    /**
     * The area between the line and the bottom of the chart, painted in its own colour.
     */
    public static class FillOutsideLine {

        public enum Type {
            /**
             * Only BELOW exists here; the Type enum in achartengine has further values, such as
             * ABOVE.
             */
            BELOW
        }

        private final Type type;
        private int color;

        public FillOutsideLine(Type type) {
            this.type = type;
        }

        public Type getType() {
            return type;
        }

        public void setColor(int color) {
            this.color = color;
        }

        public int getColor() {
            return color;
        }
    }
}
