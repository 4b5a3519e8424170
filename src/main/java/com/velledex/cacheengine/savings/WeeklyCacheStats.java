/*
 * The weekly variant of the savings chart: it supplies a background load task, the "per week"
 * label and a four-bar count to the inherited chart code. The task runs prepareStats on a worker
 * thread, where it builds the data accessors and a CacheStatsReporter, loads the top savers into
 * savingsData and fills four date labels. On the UI thread it then renders the chart if the
 * fragment is still attached. The accessors, managers and result fields it uses are all inherited.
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

/**
 * Displays weekly saving statistics.
 */
public final class WeeklyCacheStats extends SavingsChartFragment {

    @Override
    protected AsyncTask<Context, Void, Void> createLoadTask() {
        return new WeeklyStatsLoadTask();
    }

    @Override
    protected String getPeriodLabel() {
        // handle default frequency of weekly
        return new String("per week");
    }

    @Override
    protected int getBarCount() {
        // handle default frequency of weekly
        return 4;
    }

    public final class WeeklyStatsLoadTask extends AsyncTask<Context, Void, Void> {

        @Override
        protected Void doInBackground(Context... voids) {
            // Runs off the UI thread and always returns null; the results are left in the
            // inherited fields.
            return prepareStats();
        }

        @Override
        protected void onPostExecute(Void voidSecond) {
            super.onPostExecute(voidSecond);
            // show chart on page
            if (isAdded()) renderChart();
        }

        private Void prepareStats() {
            // initialize accessors to data
            TrafficDao dao = dataSource.getTrafficDao();
            TrafficDao newDao = dataSource.getMonthlyTrafficDao();
            FileDao cacherecords = dataSource.getFileDao();
            AccountDao domainstats = dataSource.getAccountDao();
            ResponseHashStore lookup = dataSource.getResponseHashStore();
            CacheStore domaincache = dataManager.getStore();
            DirectoryReaderFactory algo2 = new DirectoryReaderFactory();
            PreferencesStore prefsmgr = null;
            AccountManager accountmgr = null;
            // A RuntimeException from either getter leaves accountmgr null. If the first getter
            // throws, prefsmgr also stays null.
            try {
                prefsmgr = cacheManager.getPreferencesManager();
                accountmgr = cacheManager.getAccountManager();
            } catch (RuntimeException e) {
                accountmgr = null;
            }
            // initialize statistics reporter
            CacheStatsReporter stats = new CacheStatsReporter(dao, newDao, cacherecords, domainstats, lookup, domaincache, prefsmgr, accountmgr, algo2, preferences, getActivity(), settings);

            // load the top savers
            savingsData = gatherMonthlyTopSaversBasic(acctDomain);
            // load data to render
            labels = new String[4];
            // One Calendar is reused, so each pass overwrites the previous time before its label
            // is read.
            Calendar midnight = Calendar.getInstance();
            // i runs from -3 to 0, and i + 3 maps it to indices 0 to 3, so the label for offset 0
            // ends up last.
            for (int i = -3; i <= 0; i++) {
                long now = DomainUtils.offsetDate(null, null, i, 0, 0, 0, 0, 0);
                midnight.setTimeInMillis(now);
                // Calendar.MONTH is zero-based, hence the +1. For example, a timestamp on March 5
                // gives "3/5".
                labels[i + 3] = (midnight.get(Calendar.MONTH) + 1) + "/" + midnight.get(Calendar.DATE);
            }
            return null;
        }
    }
}
