package com.velledex.cacheengine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.velledex.common.cache3.StatisticDao;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.util.TestAppConfig;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/** Location lookups: each lookup stores fixes for its access point until the configured maximum. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GpsLocationProviderTest {
    private final List<Long> stored = new ArrayList<Long>();

    /** The statistics store: insertLocation records the access point id of each fix. */
    private final StatisticDao dao = (StatisticDao) Proxy.newProxyInstance(StatisticDao.class.getClassLoader(),
            new Class<?>[]{StatisticDao.class}, (proxy, method, args) -> {
                if (method.getName().equals("insertLocation")) {
                    stored.add((Long) args[0]);
                }
                return method.getReturnType() == boolean.class ? (Object) false : null;
            });

    @After
    public void tearDown() {
        MoboConfigInstance.reset();
    }

    private static void fix(LocationManager lm, double latitude) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(13.0);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachLookupStoresUpToTheConfiguredNumberOfFixes() throws Exception {
        TestAppConfig.load("  locationRequestMaxUpdates: 2\n");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        GpsLocationProvider gps = new GpsLocationProvider(app);

        gps.removeById(1, dao);
        fix(lm, 50.0);
        fix(lm, 50.1);
        fix(lm, 50.2);
        gps.removeById(2, dao);
        fix(lm, 51.0);
        fix(lm, 51.1);
        fix(lm, 51.2);
        assertEquals(java.util.Arrays.asList(1L, 1L, 2L, 2L), stored);
    }
}
