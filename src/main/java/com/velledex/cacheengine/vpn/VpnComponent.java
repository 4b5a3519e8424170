/*
 * Singleton-scoped Dagger component built from CacheEngineModule and VpnModule that extends
 * CacheEngineComponent and adds injection entry points for the VPN services and activities. Each
 * inject method fills the @Inject members of the object passed in, so it must be called before
 * those members are used.
 */
package com.velledex.cacheengine.vpn;

import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheEngineModule;
import com.velledex.cacheengine.savings.SurveyFragment;

import dagger.Component;

import javax.inject.Singleton;

@Singleton
@Component(modules = {CacheEngineModule.class, VpnModule.class})
public interface VpnComponent extends CacheEngineComponent {
    void injectBaseVpnService(BaseVpnCacheService vpnCacheService);

    void injectVpnServiceManager(VpnServiceManager vpnServiceManager);

    void injectVpnActivity(VpnActivity vpnActivity);

    void injectVpnPromptActivity(VpnPromptActivity vpnPromptActivity);

    void injectVpnCacheService(VpnCacheService vpnCacheService);

    void injectVpnSetupWizardActivity(VpnSetupWizardActivity vpnSetupWizardActivity);

    void injectBillingActivity(SurveyFragment surveyFragment);
}
