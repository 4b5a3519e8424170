/*
 * A statistics fragment variant capped at six chart entries. It labels four series with dates one
 * week apart. Entries come from filterEntries applied to the collector's monthly top savers or
 * last-24h stats. The selection key is the fragment itself.
 */
package com.velledex.cacheengine.savings;

import com.velledex.core.AbstractStatsCollector;
import com.velledex.core.TrafficStats2;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public final class WeeklyChartData extends AbstractStatisticsFragment {
    public WeeklyChartData() {
        super();
        maxChartEntries = 6;
    }

    @Override
    protected String[] getSeriesLabels() {
        String[] labels = new String[4];
        calendar.setTime(new Date());
        // The loop fills from index 3 downward, stepping the shared calendar back one week each
        // pass. Today therefore ends up last, and the calendar is left four weeks back.
        for (int i = 3; i >= 0; i--) {
            labels[i] = new String(currentMonth() + "/" + currentDay());
            calendar.add(Calendar.WEEK_OF_MONTH, -1);
        }
        return labels;
    }

    @Override
    protected List<TrafficStats2> loadEntries(AbstractStatsCollector stats) {
        return filterEntries(stats.getMonthlyTopSavers());
    }

    @Override
    protected List<TrafficStats2> fetchEntries(AbstractStatsCollector stats) {
        return filterEntries(stats.getLast24hStats());
    }

    @Override
    protected Object getSelectionKey() {
        // Returning the instance makes each fragment its own selection key.
        return this;
    }
}
