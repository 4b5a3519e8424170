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
import com.velledex.cacheengine.SharedPreferencesStore;
import com.velledex.cacheengine.manager.ServiceStateChecker;
import com.velledex.common.billing.core.BillingResponse;
import com.velledex.common.billing.core.LicenseManager;
import com.velledex.common.billing.mmc.DefaultCommunicationsFactory;
import com.velledex.cache4.BillingSettings;
import com.velledex.mmcclient.ManagementConsoleClient;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.MoboConfigParserFactoryImpl;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.core.Preferences;
import com.velledex.core.PreferencesImpl;
import com.velledex.core.OptimizationGuard;
import com.velledex.core.SettingDefaults;
import com.velledex.q.paths.AppDirectory;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> null);
    }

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
        File root = Files.createTempDirectory("billing").toFile();
        File bin = new File(root, "bin");
        bin.mkdirs();
        new File(root, "user").mkdirs();
        AppDirectory.BIN_DIR.setDir(bin.getAbsolutePath() + File.separator);
        AppDirectory.USER_DIR.setDir(new File(root, "user").getAbsolutePath() + File.separator);
        FileWriter yaml = new FileWriter(new File(bin, "mobo_config_base.yml"));
        yaml.write("global:\n  managementConsoleOwnerGuid: owner-1\n  useSSL: false\napps:\n  - name: Generic\n    sync: {}\n");
        yaml.close();
        MoboConfigInstance.setConfigParserFactory(new MoboConfigParserFactoryImpl());
        MoboConfigInstance.reset();
        prefs = new PreferencesImpl(new SharedPreferencesStore(context.getSharedPreferences("billing-test",
                Context.MODE_PRIVATE)), new SettingDefaults(), new OptimizationGuard(new SettingDefaults()));
    }

    @After
    public void tearDown() {
        MoboConfigInstance.reset();
    }

    private static ProductLicense expiredSubscription() {
        ProductLicense license = new ProductLicense(0);
        license.productId = "secure-wifi";
        license.licenseId = "sw.monthly";
        license.licenseType = LicenseType.SUBSCRIPTION;
        license.licenseLevel = 200;
        license.availableForPurchase = true;
        license.setExpirationDate(System.currentTimeMillis() - 60000L, true);
        return license;
    }

    @Test
    public void playStoreProviderFromFactoryReportsBillingUnavailable() {
        BillingProviderFactory factory = new BillingProviderFactory(context, fake(NetworkProbe.class),
                fake(StoreFactory.class), prefs, new DefaultCommunicationsFactory(context.getPackageName(),
                fake(BillingSettings.class), prefs, new ManagementConsoleClient()), checker,
                fake(BillingSettings.class), ProductCategory.SECURE_WIFI);

        LicenseManager provider = factory.create(ProductBillingMethod.GOOGLE_PLAY_STORE, false);
        assertNotNull(provider);
        provider.initialize(responses::add);

        assertEquals(Collections.singletonList(BillingResponse.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE), responses);
    }

    @Test
    public void billingClientStoreConnectsButNeitherSellsNorRestores() {
        GooglePlayBillingProvider2 provider = new GooglePlayBillingProvider2(context, fake(NetworkProbe.class),
                fake(StoreFactory.class), prefs, null, ProductCategory.SECURE_WIFI, checker);
        provider.initialize(responses::add);
        assertEquals(Collections.singletonList(BillingResponse.BILLING_RESPONSE_RESULT_OK), responses);

        ProductLicense license = expiredSubscription();
        provider.setActivity(Robolectric.buildActivity(Activity.class).create().get());
        List<BillingResponse> purchase = new ArrayList<>();
        assertFalse(provider.purchaseProduct(new ProductForClient(), license, "base", 7,
                (response, licenses) -> purchase.add(response)));
        assertTrue(purchase.isEmpty());

        assertTrue(provider.restoreLicenses(Collections.singletonList(license)));
        assertTrue(license.isExpired());
        assertTrue(license.availableForPurchase);
    }
}
