package com.velledex.cacheengine.savings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.vpn.ShadowMultiDex;
import com.velledex.cacheengine.vpn.VpnApplication;
import com.velledex.cacheengine.vpn.VpnCacheFrontActivity;
import com.velledex.common.cache3.TrafficDao;
import com.velledex.common.cachestats.CacheUsageBase;
import com.velledex.common.domain.DomainUtils;
import com.velledex.resources.AppResources;

import org.achartengine.model.XYSeries;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The savings screen's Weekly tab from recorded usage, through the app's own graph. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMultiDex.class)
public class AbstractStatisticsFragmentTest {

    @Test
    public void weeklyTabShowsTotalTopSaversAndAStackedChart() throws Exception {
        // Injected through the app's own graph, so the DAO writes to the same store the screen
        // reads.
        LastWeekUsage weekly = new LastWeekUsage();
        ((CacheEngineComponent) ((VpnApplication) RuntimeEnvironment.getApplication()).load()).inject(weekly);
        TrafficDao usage = weekly.dataStore.getTrafficDao();
        usage.open();
        // Both rows are dated at the start of today, which falls inside the week the tab shows.
        long today = DomainUtils.startOfDay(System.currentTimeMillis());
        usage.insert(usage("com.example.news", "News", today, 5000000L, 2000000L));
        usage.insert(usage("com.example.video", "Video", today, 3000000L, 1000000L));

        VpnCacheFrontActivity front = Robolectric.buildActivity(VpnCacheFrontActivity.class).setup().get();
        AbstractStatisticsFragment tab = (AbstractStatisticsFragment) front.getSupportFragmentManager().getFragments().get(0);
        ListView topSavers = tab.getView().findViewById(AppResources.Id.topSavers_listview);
        // The data loads off the main thread. This polls for up to 100 × 50 ms = 5 s, idling the
        // main looper so posted results reach the list.
        for (int i = 0; i < 100 && topSavers.getAdapter() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Cached bytes 2,000,000 + 1,000,000 = 3,000,000, which shows as "3.00 MB".
        assertEquals("3.00 MB SAVED", ((TextView) tab.getView().findViewById(AppResources.Id.total_saved)).getText().toString());
        assertEquals(2, topSavers.getAdapter().getCount());
        XYSeries top = tab.chartSeries.get(0);
        // The top series of the stack ends at today's total of both apps, 3,000,000.
        assertEquals(3000000.0, top.getY(top.getItemCount() - 1), 0.0);
    }

    /**
     * Builds one cellular usage row for a day: total bytes, bytes served from cache, and a single
     * request.
     */
    private static CacheUsageBase usage(String source, String app, long day, long bytes, long fromCache) {
        CacheUsageBase u = new CacheUsageBase();
        u.setSsid(source);
        u.setLookupKey(app);
        u.setConnectionType(ConnectionType.CELLULAR);
        u.setActiveNetwork(ConnectionType.CELLULAR);
        u.setServerRegionHost("");
        u.setCreateDate(day);
        u.setBytesTotal(bytes);
        u.setBytesFromCacheTotal(fromCache);
        u.setRequestsTotal(1);
        return u;
    }
}
