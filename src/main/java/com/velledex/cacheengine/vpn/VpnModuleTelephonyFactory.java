/*
 * Dagger factory for the BillingSettings binding, repeating VpnModule.provideTelephony inline. It
 * builds a SignalLevels from the Context, that Context's TelephonyManager, the preferences and a
 * PermissionListener.
 */
package com.velledex.cacheengine.vpn;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.velledex.cache4.BillingSettings;
import com.velledex.cacheengine.SignalLevels;
import com.velledex.cacheengine.manager.PermissionListener;
import com.velledex.core.Preferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class VpnModuleTelephonyFactory implements Factory<BillingSettings> {
    private final VpnModule module;
    private final Provider<Context> contextProvider;
    private final Provider<Preferences> prefsProvider;
    private final Provider<PermissionListener> deviceProvider;

    private VpnModuleTelephonyFactory(VpnModule vpnModule, Provider<Context> provider, Provider<Preferences> provider2, Provider<PermissionListener> provider3) {
        this.module = vpnModule;
        this.contextProvider = provider;
        this.prefsProvider = provider2;
        this.deviceProvider = provider3;
    }

    @Override
    public final BillingSettings get() {
        // The Context is read into a local because it is used twice, for SignalLevels and for the
        // system-service lookup, so both use the same object.
        Context context = this.contextProvider.get();
        // "phone" is the Context.TELEPHONY_SERVICE key, so the TelephonyManager cast matches the
        // service returned. A new SignalLevels is built on every call.
        return (BillingSettings) Preconditions.checkNotNull(new SignalLevels(context, (TelephonyManager) context.getSystemService("phone"), this.prefsProvider.get(), this.deviceProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static VpnModuleTelephonyFactory create(VpnModule vpnModule, Provider<Context> provider, Provider<Preferences> provider2, Provider<PermissionListener> provider3) {
        return new VpnModuleTelephonyFactory(vpnModule, provider, provider2, provider3);
    }
}
