package org.achartengine;

import org.achartengine.model.MultipleCategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Stand-in for achartengine (not served by any registry): the argument checks made before a
 * chart is built.
 */
public final class ChartFactory {

    private ChartFactory() {
    }

    /**
     * True when every category has as many titles as values.
     */
    public static boolean checkParameters(MultipleCategorySeries series) {
        if (series == null) {
            return false;
        }
        for (int i = 0; i < series.getCategoriesCount(); i++) {
            if (series.getTitles(i) == null || series.getValues(i) == null
                    || series.getTitles(i).length != series.getValues(i).length) {
                return false;
            }
        }
        return true;
    }

    /**
     * Throws when the dataset has not one series renderer per series.
     */
    public static void checkParameters(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        if (dataset == null || renderer == null
                || dataset.getSeriesCount() != renderer.getSeriesRendererCount()) {
            throw new IllegalArgumentException("Dataset and renderer should be not null and should have the same number of series");
        }
    }
}
