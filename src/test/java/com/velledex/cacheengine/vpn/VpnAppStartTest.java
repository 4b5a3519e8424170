package com.velledex.cacheengine.vpn;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.velledex.cacheengine.app.cachefront.SimpleCacheFrontActivity;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The app's start: VpnApplication (from the manifest) builds the Dagger graph, and the graph
 * injects the front screen and the VPN service with the same singletons.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMultiDex.class)
public class VpnAppStartTest {

    @Test
    public void graphInjectsFrontScreenAndServiceWithSharedSingletons() throws Exception {
        final VpnApplication app = (VpnApplication) RuntimeEnvironment.getApplication();
        assertTrue(app.load() instanceof VpnComponent);

        final VpnSimpleCacheFrontActivity activity =
                Robolectric.buildActivity(VpnSimpleCacheFrontActivity.class).create().get();
        final Object screenState = injected(activity, "serviceManagerState");
        assertNotNull(screenState);
        assertNotNull(injected(activity, "trialUtils"));

        final VpnCacheService service = Robolectric.buildService(VpnCacheService.class).create().get();
        assertNotNull(service.moboSharedPrefs);
        assertNotNull(service.proxyPlatform);
        assertSame(screenState, service.serviceManagerState);
    }

    private static Object injected(final SimpleCacheFrontActivity activity, final String name) throws Exception {
        final Field field = SimpleCacheFrontActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }
}
