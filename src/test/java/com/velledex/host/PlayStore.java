package com.velledex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.velledex.cacheengine.CacheHolder;
import com.velledex.cacheengine.vpn.VpnApplication;
import com.velledex.cacheengine.vpn.VpnComponent;
import com.velledex.cacheengine.vpn.VpnSimpleCacheFrontActivity;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.db.query.Database;
import com.velledex.common.db.query.DatabaseProvider;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.inject.Provider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * Host side, for tests: Google Play's in-app billing service as a test's own call sets it up on
 * this machine. It supports billing, sells any item and owns what was bought through buy(); the
 * app binds to it the way a phone's app binds to Play. Also seeds the offering that the licence
 * server would have sent earlier: one Secure Wi-Fi product with its monthly licence, which lapsed a
 * month ago.
 */
public final class PlayStore extends IInAppBillingService.Stub {

    public static final String PRODUCT = "secure-wifi";
    public static final String LICENSE = "sw.monthly";

    private final Application app;
    private final ArrayList<String> owned = new ArrayList<>();

    private PlayStore(Application app) {
        this.app = app;
        // Registers this object under the service's descriptor, so the stub's asInterface finds it
        // locally and calls it directly instead of through a proxy.
        attachInterface(this, "com.android.vending.billing.IInAppBillingService");
    }

    /** Makes Play's billing service resolvable and bindable for the app; it owns nothing yet. */
    public static PlayStore install(Application app) {
        PlayStore store = new PlayStore(app);
        // The app's bind intent must match this action and package for the resolve info and the
        // bound service to apply.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "InAppBillingService";
        // Makes the service resolvable for the app's lookup before it binds.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        // bindService then connects the app to this object as the service's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        return store;
    }

    /**
     * The user's way to the paid features: Play holds the subscription, and the front screen (the
     * setup wizard done) checks the licence. What the front screen starts is left unread.
     */
    public static void startLicensed(VpnApplication app) throws Exception {
        CacheHolder.INSTANCE.setCache(app);
        // Bought before the front screen opens, so getPurchases already lists the licence when the
        // screen checks it.
        install(app).buy(LICENSE);
        seedOffering(app);
        Preferences prefs = ((VpnComponent) app.load()).getSettingsStore();
        // the licence is checked for a registered device; the app's agent registers on its own later
        boolean registered = !prefs.getString(PreferenceKey.MMC_AGENT_GUID).isEmpty();
        if (!registered) {
            // A placeholder id, removed again below only if this call set it.
            prefs.setString(PreferenceKey.MMC_AGENT_GUID, "agent-1");
        }
        Robolectric.buildActivity(VpnSimpleCacheFrontActivity.class, frontScreen(app)).setup();
        // Waits up to 100 × 100 ms = 10 s for the front screen's check to set LICENSE_ACTIVE.
        // Nothing fails if it never does.
        for (int i = 0; i < 100 && !prefs.getBoolean(PreferenceKey.LICENSE_ACTIVE); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        if (!registered) {
            prefs.removePreference(PreferenceKey.MMC_AGENT_GUID);
        }
        // Drains both queues of started intents, so a test's later getNextStarted calls see only
        // what it starts itself.
        while (shadowOf(app).getNextStartedActivity() != null || shadowOf(app).getNextStartedService() != null) {
            // the front screen's own starts
        }
    }

    /** The front screen as it opens once the user has gone through the setup wizard's steps. */
    public static Intent frontScreen(VpnApplication app) {
        Preferences prefs = ((VpnComponent) app.load()).getSettingsStore();
        // Every step the config lists is marked done, so the front screen opens past the wizard.
        for (String step : MoboConfigInstance.get().getGlobal().getSetupWizardConfig().getSteps().keySet()) {
            prefs.addToStringSet(PreferenceKey.SETUP_WIZARD_STEPS_COMPLETED, step);
        }
        return new Intent(app, VpnSimpleCacheFrontActivity.class)
                .putExtra(VpnSimpleCacheFrontActivity.EXTRA_SETUPWIZARD_DONE, true);
    }

    /** Stores the product and its lapsed monthly licence in the app's own database. */
    public static void seedOffering(VpnApplication app) throws Exception {
        StoreFactory stores = stores(app);
        // One clock reading for all timestamps. now - 60000 is a minute ago.
        long now = System.currentTimeMillis();
        try {
            // Each DAO is opened before it is written to.
            stores.getProductDao().open();
            stores.getProductDao().insertProduct(PRODUCT, "Secure Wi-Fi", 1L, "Secure Wi-Fi", "Secure Wi-Fi",
                    "Terms", "SECURE_WIFI", now - 60000L, now - 60000L, "GOOGLE_PLAY_STORE");
            stores.getHistoryDao().open();
            // 30L × 24 × 3600 × 1000 = 2,592,000,000 ms, about 30 days. The long literal keeps
            // this from overflowing int, whose maximum is 2,147,483,647.
            stores.getHistoryDao().insertLicense(PRODUCT, LICENSE, "SUBSCRIPTION", "1 month", "Secure Wi-Fi monthly",
                    "Secure every Wi-Fi", "Secure every Wi-Fi network you join", "Subscribe", "Unsubscribe", "4.99",
                    200, true, now - 30L * 24 * 3600 * 1000, 0L, now - 60000L, now - 60000L, LICENSE, "GOOGLE_PLAY_STORE", null, 1, 0L);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Removes the billing state a test left: CacheUtilities keeps the first application's engine
     * module, with its settings and database, for the whole JVM, so later tests would see it.
     */
    public static void forget(VpnApplication app) throws Exception {
        // A null selection deletes every row of each table.
        Database db = ((DatabaseProvider) field(stores(app), "databaseProvider")).getDatabase();
        db.delete("licenses", null, null);
        db.delete("products", null, null);
        Preferences prefs = ((VpnComponent) app.load()).getSettingsStore();
        // Includes the agent id and the wizard steps, which startLicensed and frontScreen set.
        for (PreferenceKey key : new PreferenceKey[]{PreferenceKey.LICENSE_ACTIVE, PreferenceKey.BILLING_METHOD,
                PreferenceKey.SERVICE_PLAN_VERIFY_DATE, PreferenceKey.LAST_SECURE_WIFI_SUB_EXPIRATION_CHECKED,
                PreferenceKey.MMC_AGENT_GUID, PreferenceKey.AGENT_NAI, PreferenceKey.SETUP_WIZARD_STEPS_COMPLETED}) {
            prefs.removePreference(key);
        }
    }

    private static StoreFactory stores(VpnApplication app) throws ReflectiveOperationException {
        // The fields are read by name, so renaming storeFactoryProvider or databaseProvider fails
        // at run time.
        return (StoreFactory) ((Provider<?>) field(app.load(), "storeFactoryProvider")).get();
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The result Play hands back to the buy intent's activity: the item is bought and owned. */
    public Intent buy(String sku) {
        // purchaseState 0 marks a completed purchase. The token is built from the SKU, so each SKU
        // gets its own.
        String data = "{\"orderId\":\"order-1\",\"packageName\":\"" + app.getPackageName() + "\",\"productId\":\"" + sku
                + "\",\"purchaseTime\":" + System.currentTimeMillis() + ",\"purchaseState\":0,\"purchaseToken\":\"token-"
                + sku + "\",\"autoRenewing\":true}";
        // Kept so that getPurchases reports it. A repeated buy is listed once more each time.
        owned.add(data);
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", "signature");
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // 0 is the billing API's OK response code.
        return 0;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        // Mutability is stated explicitly because newer platform versions require it.
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0,
                new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        // The three lists run in parallel: entry i of each belongs to the same purchase. Every
        // owned purchase is listed under LICENSE, whatever SKU was bought.
        for (String data : owned) {
            items.add(LICENSE);
            signatures.add("signature");
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        // A copy, so later buys do not change a bundle already handed out.
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(owned));
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        // Nothing is removed from owned, so consumed items stay listed.
        return 0;
    }
}
