/*
 * Dagger module that binds the VPN build's implementations: the front config as NetworkProbe, an
 * XStream serializer, a holder of per-build managers, telephony-backed BillingSettings, billing
 * factories, and a VpnCacheManager as ServiceManagerDelegate. Methods marked @Singleton yield one
 * instance per component, while provideListener and provideBillingConfig build a new object for
 * every request. Several providers feed others: provideBillingService takes the NetworkProbe,
 * BillingSettings and DefaultCommunicationsFactory bound here, and provideServiceManagerState
 * takes the NetworkProbe and BillingSettings.
 */
package com.velledex.cacheengine.vpn;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.velledex.agent.messaging.model.ProductCategory;
import com.velledex.billing.BillingActivityBinder;
import com.velledex.billing.google.BillingProviderFactory;
import com.velledex.cache2.ConnectionContext;
import com.velledex.cache2.ConnectionStateManager;
import com.velledex.cache4.AgentSettings;
import com.velledex.cache4.BillingSettings;
import com.velledex.cache4.ReportCallback;
import com.velledex.cacheengine.NetworkSettingsManager;
import com.velledex.cacheengine.SignalLevels;
import com.velledex.cacheengine.app.wifisecurity.SecureWifiHeadsUpNotificationBroadcastReceiver;
import com.velledex.cacheengine.manager.CacheManager;
import com.velledex.cacheengine.manager.ManagerHolder;
import com.velledex.cacheengine.manager.MmcReporter;
import com.velledex.cacheengine.manager.PauseHandler;
import com.velledex.cacheengine.manager.PermissionListener;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cacheengine.manager.ServiceManagerDelegate;
import com.velledex.cacheengine.manager.ServiceStateChecker;
import com.velledex.cacheengine.manager.SoftwareUpdateManager;
import com.velledex.cacheengine.manager.TrafficStateListener;
import com.velledex.cacheengine.wifisecurity.BaseSecureWifiHeadsUpNotificationBroadcastReceiver;
import com.velledex.common.billing.ProductManagerFactory;
import com.velledex.common.billing.mmc.DefaultCommunicationsFactory;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.common.contracts.Marker;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.core.NetworkCallbacks;
import com.velledex.core.Preferences;
import com.velledex.core.SettingDefaults;
import com.velledex.core.TrialManager;
import com.velledex.f.mitm.MitmDetector;
import com.velledex.mmcclient.ManagementConsoleClient;
import com.velledex.mmcclient.ObjectSerializer;
import com.velledex.mmcclient.XStreamSerializer;
import com.velledex.proxyserver.ProxyConnectionManager;
import com.velledex.proxyserver.ProxyTestCallback;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

/**
 * Module with VPN dependencies. The generated component reaches these through the
 * VpnModule*Factory classes.
 */
@Module
public final class VpnModule {

    @Provides
    Marker provideListener() {
        // An empty anonymous Marker, new on every request because this method is not scoped.
        return new Marker() {
        };
    }

    /**
     * The front config is the NetworkProbe of the VPN build.
     */
    @Provides @Singleton
    NetworkProbe provideClientContext(VpnCacheFrontConfig vpnCacheFrontConfig) {
        // Binding the injected VpnCacheFrontConfig instead of constructing one means the probe
        // carries that class's own injected dependencies. With @Singleton, every NetworkProbe
        // consumer shares the first instance.
        return vpnCacheFrontConfig;
    }

    @Provides @Singleton
    ObjectSerializer provideSettings() {
        return new XStreamSerializer();
    }

    @Provides @Singleton
    ManagerHolder provideManagers() {
        // The three managers are created as soon as the holder is, and each getter returns the
        // same object for the holder's lifetime. With @Singleton the component shares one
        // VpnServiceManager, whose class VpnCacheFrontConfig hands to its notifier.
        return new ManagerHolder() {
            private ServiceManager serviceManager = new VpnServiceManager();
            private SoftwareUpdateManager updateManager = new SoftwareUpdateManager();
            private BaseSecureWifiHeadsUpNotificationBroadcastReceiver wifiReceiver = new SecureWifiHeadsUpNotificationBroadcastReceiver();

            @Override
            public final ServiceManager getServiceManager() {
                return this.serviceManager;
            }

            @Override
            public final SoftwareUpdateManager getSoftwareUpdateManager() {
                return this.updateManager;
            }

            @Override
            public final BaseSecureWifiHeadsUpNotificationBroadcastReceiver getWifiReceiver() {
                return this.wifiReceiver;
            }
        };
    }

    @Provides
    DefaultCommunicationsFactory provideBillingConfig(Context context, BillingSettings telephony,
            Preferences prefs, ManagementConsoleClient config) {
        // Only the package name is taken from the Context. Being unscoped, each injection point,
        // including provideBillingService, gets its own factory.
        return new DefaultCommunicationsFactory(context.getPackageName(), telephony, prefs, config);
    }

    @Provides @Singleton
    ProductManagerFactory provideBillingService(Context context, NetworkProbe clientContext,
            StoreFactory events, Preferences prefs, BillingSettings settings,
            ServiceStateChecker wifiManager, DefaultCommunicationsFactory billingConfig,
            SettingDefaults account) {
        // The provider factory is built first and then handed to the binder, and both receive the
        // same clientContext, events, prefs, settings and billingConfig. Its argument order places
        // billingConfig before wifiManager, and settings last before the product category.
        BillingProviderFactory billingProviderFactory = new BillingProviderFactory(context, clientContext,
                events, prefs, billingConfig, wifiManager, settings, ProductCategory.SECURE_WIFI);
        return new BillingActivityBinder(context, clientContext, billingProviderFactory, events, prefs,
                settings, billingConfig, account);
    }

    @Provides @Singleton
    BillingSettings provideTelephony(Context context, Preferences prefs, PermissionListener permissionListener) {
        // "phone" is the Context.TELEPHONY_SERVICE key, so the cast to TelephonyManager matches
        // what the system returns for it.
        return new SignalLevels(context, (TelephonyManager) context.getSystemService("phone"), prefs,
                permissionListener);
    }

    @Provides @Singleton
    ServiceManagerDelegate provideServiceManagerState(Context context, TrafficStateListener service,
            Preferences prefs, AgentSettings state, ConnectionStateManager cache,
            ConnectionContext cacheConfig, NetworkCallbacks mobo, NetworkProbe clientContext,
            StoreFactory events, BillingSettings telephony, PauseHandler network,
            ProxyTestCallback proxy, ReportCallback reportCallback, MmcReporter update,
            MitmDetector download, ProxyConnectionManager proxyServer,
            NetworkSettingsManager networkSettings, TrialManager trialManager,
            CacheManager cacheManager) {
        // All nineteen dependencies are passed straight through in parameter order, with no logic
        // added. Changing VpnCacheManager's constructor means changing this list and the matching
        // list in VpnModuleServiceManagerStateFactory.
        return new VpnCacheManager(context, service, prefs, state, cache, cacheConfig, mobo, clientContext,
                events, telephony, network, proxy, reportCallback, update, download, proxyServer,
                networkSettings, trialManager, cacheManager);
    }
}
