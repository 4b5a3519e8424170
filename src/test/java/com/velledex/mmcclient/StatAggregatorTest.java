package com.velledex.mmcclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.agent.messaging.model.DomainStatisticFromClient;
import com.velledex.common.cachestats.ConnectionStat;
import com.velledex.common.config.MoboConfigInstance;

import java.util.Arrays;

import com.velledex.util.TestAppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Stats upload: the domain stats not yet posted are summed per connection key as deltas. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StatAggregatorTest {

    @Before
    public void setUp() throws Exception {
        TestAppConfig.load("  postWifiSessionsToMmc: false\n");
    }

    @After
    public void tearDown() {
        MoboConfigInstance.reset();
    }

    private static ConnectionStat stat(ConnectionType type, long bytesIn, long postedBytesIn, long requests, long postedRequests) {
        ConnectionStat stat = new ConnectionStat();
        stat.connectionType = type;
        stat.connectionSubType = "LTE";
        stat.operatingMode = "VPN";
        stat.bytesInTotal = bytesIn;
        stat.lastPostBytesInTotal = postedBytesIn;
        stat.requestsTotal = requests;
        stat.lastPostRequestsTotal = postedRequests;
        return stat;
    }

    @Test
    public void unpostedCountersAreSummedPerConnectionKey() {
        StatAggregator aggregator = new StatAggregator();

        aggregator.aggregate(Arrays.asList(
                stat(ConnectionType.CELLULAR, 5000, 3000, 10, 4),
                stat(ConnectionType.CELLULAR, 700, 0, 3, 3),
                stat(ConnectionType.WIFI, 100, 0, 1, 0)), 1234L);

        assertEquals(2, aggregator.aggregates.size());
        DomainStatisticFromClient cellular = null;
        for (DomainStatisticFromClient aggregate : aggregator.aggregates.values()) {
            if (aggregate.getConnectionType() == ConnectionType.CELLULAR) {
                cellular = aggregate;
            }
        }
        assertEquals(2700, cellular.getBytesInTotal());
        assertEquals(6, cellular.getRequests());
        assertEquals("AGGREGATED", cellular.getDomain());
        assertEquals(1234L, cellular.getDateTimeMillis());
        assertNull(cellular.getNetworkAccessPointId());
    }
}
