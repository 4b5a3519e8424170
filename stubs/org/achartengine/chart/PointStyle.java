package org.achartengine.chart;

/**
 * Stand-in for achartengine (not served by any registry): how the points of a line are marked.
 */
public enum PointStyle {
    /**
     * Only POINT here. achartengine also has CIRCLE, SQUARE, TRIANGLE, DIAMOND and X.
     */
    POINT
}
