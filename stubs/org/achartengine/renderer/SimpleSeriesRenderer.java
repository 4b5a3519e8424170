package org.achartengine.renderer;

/**
 * Stand-in for achartengine (not served by any registry): how one series or slice is painted.
 */
public class SimpleSeriesRenderer {

    private int color = 0xff0000ff;
    /**
     * The charts here never read this. achartengine draws the values when it is set.
     */
    private boolean displayChartValues;

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setDisplayChartValues(boolean display) {
        this.displayChartValues = display;
    }

    public boolean isDisplayChartValues() {
        return displayChartValues;
    }
}
