package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for achartengine (not served by any registry): categories, each with titled values,
 * drawn as the rings of a doughnut.
 */
public class MultipleCategorySeries {

    private final String title;
    private final List<String> categories = new ArrayList<>();
    private final List<String[]> titles = new ArrayList<>();
    private final List<double[]> values = new ArrayList<>();

    public MultipleCategorySeries(String title) {
        this.title = title;
    }

    public void add(String category, String[] categoryTitles, double[] categoryValues) {
        categories.add(category);
        titles.add(categoryTitles);
        values.add(categoryValues);
    }

    public int getCategoriesCount() {
        return categories.size();
    }

    public String[] getTitles(int index) {
        return titles.get(index);
    }

    public double[] getValues(int index) {
        return values.get(index);
    }
}
