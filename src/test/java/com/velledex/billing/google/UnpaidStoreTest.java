package com.velledex.billing.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.velledex.ProductLicense;
import com.velledex.agent.messaging.model.LicenseType;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductCategory;
import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.cacheengine.manager.ServiceStateChecker;
import com.velledex.common.billing.core.BillingResponse;
import com.velledex.common.billing.core.LicenseManager;
import com.velledex.common.billing.mmc.DefaultCommunicationsFactory;
import com.velledex.cache4.BillingSettings;
import com.velledex.mmcclient.ManagementConsoleClient;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.core.Preferences;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.velledex.util.TestAppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Purchases and licence restore against the store stand-ins: the store is there, owns nothing and
 * sells nothing, so no licence is ever granted or extended.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UnpaidStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private Preferences prefs;
    private final List<BillingResponse> responses = new ArrayList<>();

    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type) {
        // Every call answers null, so a method with a primitive return type throws
        // NullPointerException when called.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> null);
    }

    /**
     * Never ready, and performCheck does nothing, so no check ever completes.
     */
    private final ServiceStateChecker checker = new ServiceStateChecker() {
        @Override
        public void performCheck() {
        }

        @Override
        public boolean isReady() {
            return false;
        }
    };

    @Before
    public void setUp() throws Exception {
        TestAppConfig.load("  useSSL: false\n");
        prefs = TestAppConfig.settings("billing-test");
    }

    @After
    public void tearDown() {
        // Resets the config that setUp loaded, so tests do not share it.
        MoboConfigInstance.reset();
    }

    private static ProductLicense expiredSubscription() {
        // With 0 as the constructor argument, an expiry one minute past already counts as expired,
        // which the second test asserts.
        ProductLicense license = new ProductLicense(0);
        license.productId = "secure-wifi";
        license.licenseId = "sw.monthly";
        license.licenseType = LicenseType.SUBSCRIPTION;
        license.licenseLevel = 200;
        license.availableForPurchase = true;
        // The expiry is one minute in the past.
        license.setExpirationDate(System.currentTimeMillis() - 60000L, true);
        return license;
    }

    @Test
    public void playStoreProviderFromFactoryReportsBillingUnavailable() {
        BillingProviderFactory factory = new BillingProviderFactory(context, fake(NetworkProbe.class),
                fake(StoreFactory.class), prefs, new DefaultCommunicationsFactory(context.getPackageName(),
                fake(BillingSettings.class), prefs, new ManagementConsoleClient()), checker,
                fake(BillingSettings.class), ProductCategory.SECURE_WIFI);

        // The factory still returns a provider for Play, and that provider reports through
        // initialize instead of returning null.
        LicenseManager provider = factory.create(ProductBillingMethod.GOOGLE_PLAY_STORE, false);
        assertNotNull(provider);
        provider.initialize(responses::add);

        // Exactly one response is expected: a second callback would fail this list comparison.
        assertEquals(Collections.singletonList(BillingResponse.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE), responses);
    }

    @Test
    public void billingClientStoreConnectsButNeitherSellsNorRestores() {
        GooglePlayBillingProvider2 provider = new GooglePlayBillingProvider2(context, fake(NetworkProbe.class),
                fake(StoreFactory.class), prefs, null, ProductCategory.SECURE_WIFI, checker);
        provider.initialize(responses::add);
        // This provider does connect: initialize reports OK once.
        assertEquals(Collections.singletonList(BillingResponse.BILLING_RESPONSE_RESULT_OK), responses);

        ProductLicense license = expiredSubscription();
        provider.setActivity(Robolectric.buildActivity(Activity.class).create().get());
        List<BillingResponse> purchase = new ArrayList<>();
        // The purchase returns false and never calls back.
        assertFalse(provider.purchaseProduct(new ProductForClient(), license, "base", 7,
                (response, licenses) -> purchase.add(response)));
        assertTrue(purchase.isEmpty());

        // The failed purchase leaves the licence expired and still offered for sale.
        assertTrue(license.isExpired());
        assertTrue(license.availableForPurchase);

        ProductLicense current = expiredSubscription();
        long until = System.currentTimeMillis() + 60000L;
        // The expiry is pushed one minute ahead, so restore has a current licence it could change.
        current.setExpirationDate(until, true);
        // Restore returns true but leaves the expiry exactly as it was.
        assertTrue(provider.restoreLicenses(Collections.singletonList(current)));
        assertEquals(until, current.expirationDate);
    }
}
