/*
 * Dagger factory that builds the ProductManagerFactory bound by VpnModule.provideBillingService,
 * repeating that method's body inline. get first builds a BillingProviderFactory for the
 * SECURE_WIFI product category, then wraps it in a BillingActivityBinder with the same shared
 * inputs, and callers receive the binder. Eight providers supply the inputs, and create is the
 * only way to construct the factory.
 */
package com.velledex.cacheengine.vpn;

import android.content.Context;

import com.velledex.billing.BillingActivityBinder;
import com.velledex.billing.google.BillingProviderFactory;
import com.velledex.agent.messaging.model.ProductCategory;
import com.velledex.cache4.BillingSettings;
import com.velledex.cacheengine.manager.ServiceStateChecker;
import com.velledex.common.billing.ProductManagerFactory;
import com.velledex.common.billing.mmc.DefaultCommunicationsFactory;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.core.Preferences;
import com.velledex.core.SettingDefaults;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class VpnModuleBillingServiceFactory implements Factory<ProductManagerFactory> {
    private final VpnModule module;
    private final Provider<Context> contextProvider;
    private final Provider<NetworkProbe> clientContextProvider;
    private final Provider<StoreFactory> eventsProvider;
    private final Provider<Preferences> prefsProvider;
    private final Provider<BillingSettings> settingsProvider;
    private final Provider<ServiceStateChecker> wifiManagerProvider;
    private final Provider<DefaultCommunicationsFactory> billingConfigProvider;
    private final Provider<SettingDefaults> accountProvider;

    private VpnModuleBillingServiceFactory(VpnModule vpnModule, Provider<Context> provider, Provider<NetworkProbe> provider2, Provider<StoreFactory> provider3, Provider<Preferences> provider4, Provider<BillingSettings> provider5, Provider<ServiceStateChecker> provider6, Provider<DefaultCommunicationsFactory> provider7, Provider<SettingDefaults> provider8) {
        this.module = vpnModule;
        this.contextProvider = provider;
        this.clientContextProvider = provider2;
        this.eventsProvider = provider3;
        this.prefsProvider = provider4;
        this.settingsProvider = provider5;
        this.wifiManagerProvider = provider6;
        this.billingConfigProvider = provider7;
        this.accountProvider = provider8;
    }

    @Override
    public final ProductManagerFactory get() {
        // Each provider is read exactly once into a local, so both constructors receive the same
        // objects. Calling an unscoped provider twice, such as the DefaultCommunicationsFactory
        // one, would give the binder a different instance from the provider factory's.
        Context context = this.contextProvider.get();
        NetworkProbe clientContext = this.clientContextProvider.get();
        StoreFactory events = this.eventsProvider.get();
        Preferences prefs = this.prefsProvider.get();
        BillingSettings settings = this.settingsProvider.get();
        ServiceStateChecker wifiManager = this.wifiManagerProvider.get();
        DefaultCommunicationsFactory billingConfig = this.billingConfigProvider.get();
        SettingDefaults account = this.accountProvider.get();
        // Argument order differs from the binder's: here billingConfig comes before wifiManager
        // and settings sits just before the product category. Edits must follow each constructor's
        // own order.
        BillingProviderFactory billingProviderFactory = new BillingProviderFactory(context, clientContext, events, prefs, billingConfig, wifiManager, settings, ProductCategory.SECURE_WIFI);
        // wifiManager goes only to the provider factory, not to the binder. checkNotNull throws
        // NullPointerException with the message on a null result.
        return (ProductManagerFactory) Preconditions.checkNotNull(new BillingActivityBinder(context, clientContext, billingProviderFactory, events, prefs, settings, billingConfig, account), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static VpnModuleBillingServiceFactory create(VpnModule vpnModule, Provider<Context> provider, Provider<NetworkProbe> provider2, Provider<StoreFactory> provider3, Provider<Preferences> provider4, Provider<BillingSettings> provider5, Provider<ServiceStateChecker> provider6, Provider<DefaultCommunicationsFactory> provider7, Provider<SettingDefaults> provider8) {
        return new VpnModuleBillingServiceFactory(vpnModule, provider, provider2, provider3, provider4, provider5, provider6, provider7, provider8);
    }
}
