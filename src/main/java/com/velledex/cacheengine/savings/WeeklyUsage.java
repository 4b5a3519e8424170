/*
 * Seven-day savings chart fragment. A fresh background task collects savings with
 * gatherMonthlyTopSavers and builds seven month/day labels. The chart is then drawn on the main
 * thread if the fragment is still attached.
 */
package com.velledex.cacheengine.savings;

import android.content.Context;
import android.os.AsyncTask;

import com.velledex.accountstore.AccountManager;
import com.velledex.accountstore.PreferencesStore;
import com.velledex.cacheengine.DirectoryReaderFactory;
import com.velledex.cacheengine.CacheStatsReporter;
import com.velledex.common.cache3.AccountDao;
import com.velledex.common.cache3.CacheStore;
import com.velledex.common.cache3.ResponseHashStore;
import com.velledex.common.cache3.FileDao;
import com.velledex.common.cache3.TrafficDao;
import com.velledex.common.domain.DomainUtils;

import java.util.Calendar;

public final class WeeklyUsage extends SavingsChartFragment {

	@Override
	protected int getBarCount() {
		return 7;
	}

	@Override
	protected String getPeriodLabel() {
		return new String("per day");
	}

	@Override
	protected AsyncTask<Context, Void, Void> createLoadTask() {
		// A new task per call, since an AsyncTask instance can be executed only once.
		return new WeeklyLoadTask();
	}

	public final class WeeklyLoadTask extends AsyncTask<Context, Void, Void> {

		@Override
		protected Void doInBackground(Context... contexts) {
			TrafficDao trafficDao = dataSource.getTrafficDao();
			TrafficDao savingsDao = dataSource.getMonthlyTrafficDao();
			FileDao itemDao = dataSource.getFileDao();
			AccountDao accountDao = dataSource.getAccountDao();
			ResponseHashStore dbSchema = dataSource.getResponseHashStore();
			CacheStore storeService = dataManager.getStore();
			DirectoryReaderFactory readerFactory = new DirectoryReaderFactory();
			// If getPreferencesManager succeeds but getAccountManager throws, preferencesStore
			// keeps its value while accountManager stays null.
			PreferencesStore preferencesStore = null;
			AccountManager accountManager = null;
			try {
				preferencesStore = cacheManager.getPreferencesManager();
				accountManager = cacheManager.getAccountManager();
			} catch (RuntimeException ex) {
				// Cache manager unavailable; continue without the account manager
			}

			new CacheStatsReporter(trafficDao, savingsDao, itemDao, accountDao,
					dbSchema, storeService, preferencesStore, accountManager,
					readerFactory, preferences, getActivity(), settings);

			// savingsData and labels are fields set here off the main thread; onPostExecute runs
			// only after this method returns.
			savingsData = gatherMonthlyTopSavers(acctDomain);

			labels = new String[7];

			Calendar calendar = Calendar.getInstance();

			// Day -6 fills index 0 and day 0 fills index 6, seven labels matching getBarCount.
			// Calendar.MONTH is zero-based, so a MONTH of 2 prints as 3.
			for (int day = -6; day <= 0; ++day) {
				long currentTime = DomainUtils.offsetDate(null, null, null, day, 0, 0, 0, 0);
				calendar.setTimeInMillis(currentTime);
				labels[day + 6] = (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.DAY_OF_MONTH);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Draws the chart only when isAdded() is true.
			if (isAdded()) {
				renderChart();
			}
		}
	}
}
