/*
 * Last-seven-days usage chart that builds day labels and takes its entries from the collector's
 * last-week and weekly lists, each passed through filterEntries.
 */
package com.velledex.cacheengine.savings;

import com.velledex.core.AbstractStatsCollector;
import com.velledex.core.TrafficStats2;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public final class LastWeekUsage extends AbstractStatisticsFragment {

	public LastWeekUsage() {
		this.maxChartEntries = 6;
	}

	@Override
	protected String[] getSeriesLabels() {
		// Index 6 is filled first with calendar at now, and calendar steps back one day before
		// each lower index. Index 0 is therefore six days back, and calendar is left seven days
		// back.
		String[] chartLabels;
		calendar.setTime(new Date());
		chartLabels = new String[7];
		for (int i = 6; i >= 0; --i) {
			chartLabels[i] = new String(currentMonth() + "/" + currentDay());
			calendar.add(Calendar.DAY_OF_MONTH, -1);
		}
		return chartLabels;
	}

	@Override
	protected Object getSelectionKey() {
		return this;
	}

	@Override
	protected List<TrafficStats2> fetchEntries(AbstractStatsCollector acctDomain) {
		return filterEntries(acctDomain.getLastWeekStats());
	}

	@Override
    protected List<TrafficStats2> loadEntries(AbstractStatsCollector acctDomain) {
    	return filterEntries(acctDomain.getWeeklyStats());
	}
}
