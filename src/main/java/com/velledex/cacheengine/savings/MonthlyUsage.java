/*
 * Monthly savings chart fragment with five bars. A new background task collects savings with
 * gatherMonthlyTopSaversBoth and builds four month/day labels. The chart is then drawn on the main
 * thread only if the fragment is still attached.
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

public final class MonthlyUsage extends SavingsChartFragment {

	@Override
	protected int getBarCount() {
		return 5;
	}

	@Override
	protected String getPeriodLabel() {
		return new String("per month");
	}

	@Override
	protected AsyncTask<Context, Void, Void> createLoadTask() {
		// Returns a new task on each call, because an AsyncTask instance can be executed only
		// once.
		return new MonthlyLoadTask();
	}

	public final class MonthlyLoadTask extends AsyncTask<Context, Void, Void> {

		@Override
		protected Void doInBackground(Context... contexts) {
			TrafficDao trafficDao = dataSource.getTrafficDao();
			TrafficDao savingsDao = dataSource.getMonthlyTrafficDao();
			FileDao itemDao = dataSource.getFileDao();
			AccountDao accountDao = dataSource.getAccountDao();
			ResponseHashStore dbSchema = dataSource.getResponseHashStore();
			CacheStore storeService = dataManager.getStore();
			DirectoryReaderFactory readerFactory = new DirectoryReaderFactory();
			// Both start null. If getPreferencesManager succeeds and getAccountManager then
			// throws, preferencesStore keeps its value and only accountManager stays null.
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

			// savingsData and labels are fields written here on a background thread; onPostExecute
			// runs only after this method returns.
			savingsData = gatherMonthlyTopSaversBoth(acctDomain);

			labels = new String[4];

			Calendar calendar = Calendar.getInstance();

			// The loop value goes in as offsetDate's second argument, with -3 filling index 0 and
			// 0 filling index 3. Calendar.MONTH is zero-based, so a MONTH of 2 prints as 3.
			for (int month = -3; month <= 0; ++month) {
				long currentTime = DomainUtils.offsetDate(null, month,
						null, 0, 0, 0, 0, 0);
				calendar.setTimeInMillis(currentTime);
				labels[month + 3] = (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.DAY_OF_MONTH);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Renders only when isAdded() holds, so nothing is drawn after that check fails.
			if (isAdded()) {
				renderChart();
			}
		}
	}
}
