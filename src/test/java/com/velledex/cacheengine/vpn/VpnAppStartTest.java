package com.velledex.cacheengine.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.android.gms.common.GoogleApiAvailability;
import com.velledex.cacheengine.CacheHolder;
import com.velledex.cacheengine.app.cachefront.SimpleCacheFrontActivity;
import com.velledex.cacheengine.manager.ServiceManagerIntentService;
import com.velledex.cacheengine.vpn.service.UninitializedServiceType;
import com.velledex.common.config.BillingConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.host.PlayStore;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start: VpnApplication (from the manifest) builds the Dagger graph, the front screen is
 * injected from it and starts VpnCacheService, which the graph injects with the same singletons
 * and which starts the proxy server's workers. Without any licensed or free feature, under the
 * platform's background limits, the service does not start the proxy.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMultiDex.class)
public class VpnAppStartTest {

    @Before
    public void useThisTestsApplication() {
        // the accessor is held statically: each test's application registers its own graph
        CacheHolder.INSTANCE.setCache((VpnApplication) RuntimeEnvironment.getApplication());
        // Play services reads the app's manifest version once per process; read it here, while this
        // test's application is up, not on a service thread that may outlive the first test
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(RuntimeEnvironment.getApplication());
    }

    @After
    public void forgetThePurchase() throws Exception {
        PlayStore.forget((VpnApplication) RuntimeEnvironment.getApplication());
    }

    @Test
    public void frontScreenStartsInjectedServiceWhichStartsTheProxy() throws Exception {
        final VpnApplication app = (VpnApplication) RuntimeEnvironment.getApplication();
        assertTrue(app.load() instanceof VpnComponent);
        // the features are paid: the Play store that the test sets up holds the subscription
        PlayStore.install(app).buy(PlayStore.LICENSE);
        PlayStore.seedOffering(app);
        final Preferences prefs = ((VpnComponent) app.load()).getSettingsStore();
        prefs.setString(PreferenceKey.MMC_AGENT_GUID, "agent-1");

        final VpnSimpleCacheFrontActivity activity =
                Robolectric.buildActivity(VpnSimpleCacheFrontActivity.class, PlayStore.frontScreen(app)).setup().get();
        for (int i = 0; i < 100 && !prefs.getBoolean(PreferenceKey.LICENSE_ACTIVE); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        final Object screenState = injected(activity, "serviceManagerState");
        assertNotNull(screenState);
        assertNotNull(injected(activity, "trialUtils"));

        final Intent started = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(VpnCacheService.class.getName(), started.getComponent().getClassName());
        final VpnCacheService service =
                Robolectric.buildService(VpnCacheService.class, started).create().startCommand(0, 1).get();
        assertNotNull(service.moboSharedPrefs);
        assertSame(screenState, service.serviceManagerState);

        for (int i = 0; i < 50 && (service.scheduler == null || service.scheduler.workers == null); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        assertNotNull(service.scheduler.workers);
    }

    @Test
    public void unlicensedServiceUnderBackgroundLimitsDoesNotStartTheProxy() {
        final VpnApplication app = (VpnApplication) RuntimeEnvironment.getApplication();
        ((VpnComponent) app.load()).getSettingsStore().setBoolean(PreferenceKey.LICENSE_ACTIVE, false);
        final BillingConfig billing = MoboConfigInstance.get().getGlobal().getBillingConfig();
        final List<String> freeFeatures = billing.getFreeFeatures();
        billing.setFreeFeatures(Collections.<String>emptyList());
        try {
            final VpnCacheService service =
                    Robolectric.buildService(VpnCacheService.class).create().startCommand(0, 1).get();
            assertTrue(service.myServiceType instanceof UninitializedServiceType);
            assertNull(service.scheduler);
        } finally {
            billing.setFreeFeatures(freeFeatures);
        }
    }

    @Test
    public void commandWithoutActionIsForwardedToTheIntentServiceWhichIgnoresIt() throws Exception {
        final VpnApplication app = (VpnApplication) RuntimeEnvironment.getApplication();
        new VpnServiceManager().onReceive(app, new Intent(app, VpnServiceManager.class).putExtra("command", 120));

        Intent forwarded;
        do {
            forwarded = Shadows.shadowOf(app).getNextStartedService();
        } while (!ServiceManagerIntentService.class.getName().equals(forwarded.getComponent().getClassName()));
        final ServiceManagerIntentService service =
                Robolectric.buildService(ServiceManagerIntentService.class, forwarded).create().get();
        final Method handle = ServiceManagerIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, forwarded);
    }

    private static Object injected(final SimpleCacheFrontActivity activity, final String name) throws Exception {
        final Field field = SimpleCacheFrontActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }
}
