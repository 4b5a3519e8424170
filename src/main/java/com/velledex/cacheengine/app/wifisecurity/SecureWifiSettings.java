package com.velledex.cacheengine.app.wifisecurity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.velledex.ManualModeManager;
import com.velledex.cache2.ConnectionContext;
import com.velledex.cache2.ConnectionStateManager;
import com.velledex.cache4.AgentSettings;
import com.velledex.cache4.BillingSettings;
import com.velledex.cache4.CacheAllocator;
import com.velledex.cache4.ReportCallback;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheHolder;
import com.velledex.cacheengine.app.securewifi.SimpleSecureWifiPreferenceFragment;
import com.velledex.cacheengine.manager.AgentHost;
import com.velledex.cacheengine.manager.ServiceManagerDelegate;
import com.velledex.cacheengine.manager.ServiceStateChecker;
import com.velledex.common.billing.ProductManagerFactory;
import com.velledex.common.cache3.CacheStoreProvider2;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.contracts.Marker;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.common.storage.base.StorageManager;
import com.velledex.core.NetworkCallbacks;
import com.velledex.core.Preferences;
import com.velledex.proxyserver.ProxyConnectionManager;
import com.velledex.proxyserver.ProxyServerContext;
import com.velledex.proxyserver.ProxyTestCallback;

/**
 * Secure Wi-Fi settings screen, opened from the home screen: it hosts the secure Wi-Fi preference
 * fragment. resumeMode counts the resumes of the do-not-warn list opened from here.
 */
public class SecureWifiSettings extends AppCompatActivity {

    /**
     * This field is static, so the count is shared by all instances and lasts as long as the
     * process. It is not saved with the instance state.
     */
    public static int resumeMode = 0;

    /**
     * These fields are filled by inject in onCreate. Their names do not follow their types, so go
     * by the type.
     */
    StoreFactory localDb;
    BillingSettings activityRouter;
    Preferences settings;
    AgentSettings protectionManager;
    StorageManager clientConnection;
    ConnectionStateManager connectionTracker;
    ConnectionContext connectivityHelper;
    ProductManagerFactory billingFactory;
    NetworkProbe navigator;
    ServiceManagerDelegate usageTracker;
    ProxyConnectionManager productStore;
    ProxyServerContext billingConnection;
    ReportCallback eventBus;
    ProxyTestCallback cacheRegistry;
    AgentHost licenseService;
    NetworkCallbacks sessionState;
    CacheAllocator subscriptionCache;
    Marker accountSettings;
    ManualModeManager autoSecureStore;
    ServiceStateChecker networkMonitor;
    CacheStoreProvider2 statsRepository;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((CacheEngineComponent) CacheHolder.INSTANCE.getCache(getApplicationContext()).load()).inject(this);
        // The title comes from the global config each time the screen is created.
        setTitle(MoboConfigInstance.get().getGlobal().getFeatureUI().getSecureWifiFeatureUI().getFeatureTitle());
        // On recreation the fragment manager restores the fragment itself. Replacing again would
        // swap it for a fresh one and lose its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SimpleSecureWifiPreferenceFragment())
                    .commit();
        }
    }
}
