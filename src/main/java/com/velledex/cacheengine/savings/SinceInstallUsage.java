/*
 * Since-install usage chart. Entries come from the collector's all-time stats or its top-savers
 * list, and labels mark only the first and last chart positions.
 */
package com.velledex.cacheengine.savings;

import com.velledex.common.domain.DomainUtils;
import com.velledex.core.AbstractStatsCollector;
import com.velledex.core.TrafficStats2;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class SinceInstallUsage extends AbstractStatisticsFragment {

	@Override
	protected String[] getSeriesLabels() {
		String[] chartLabels = new String[0];
		// The label count follows the first series' item count, and every slot except index 0 and
		// the last stays null. With a single item both writes hit index 0, so the current
		// month/year replaces the install label.
		if (chartSeries != null && chartSeries.size() > 0) {
			chartLabels = new String[chartSeries.get(0).getItemCount()];
			long installTimeStamp = System.currentTimeMillis();
			// Any exception, including one from a null getActivity(), leaves installTimeStamp at
			// the current time.
			try {
				// Falls back to the current time if the install time is unavailable
				installTimeStamp = getActivity().getPackageManager().getPackageInfo(
						getActivity().getPackageName(), 0).firstInstallTime;
			} catch (Exception ex) {
			}

			// The install time is passed with -1 as offsetDate's second argument before being
			// formatted as month/year.
			long currentTime = DomainUtils.offsetDate(new Date(installTimeStamp), -1, null,
					null, null, null, null, null);
			calendar.setTimeInMillis(currentTime);
			chartLabels[0] = currentMonth() + "/" + currentYear();

			currentTime = System.currentTimeMillis();
			calendar.setTimeInMillis(currentTime);
			chartLabels[chartLabels.length - 1] = currentMonth() + "/" + currentYear();
		}
		return chartLabels;
	}

	@Override
	protected Object getSelectionKey() {
		return this;
	}

	@Override
	protected List<TrafficStats2> fetchEntries(AbstractStatsCollector acctDomain) {
		return filterEntries(acctDomain.getAllTimeStats());
	}

	@Override
	protected List<TrafficStats2> loadEntries(AbstractStatsCollector acctDomain) {
		// This local list hides the chartSeries field, which stays untouched. gatherTopSavers
		// receives the empty list, and whatever it holds afterwards is filtered.
		List<TrafficStats2> chartSeries = new ArrayList<TrafficStats2>();
		acctDomain.gatherTopSavers(chartSeries);
		return filterEntries(chartSeries);
	}
}
