/*
 * An Application that builds the VPN dependency component and hands out injection by type.
 * initComponents creates the component from the cache manager and a VpnModule, then registers it.
 * load returns the component and gives null if initComponents has not run yet. store injects
 * whatever object it receives according to its runtime type.
 */
package com.velledex.cacheengine.vpn;

import com.velledex.cacheengine.CacheFrontApplication;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.app.blacklist.VpnDomainBlacklistDialogActivity;
import com.velledex.cacheengine.app.misc.SettingsActivity;
import com.velledex.cacheengine.permissions.GpsSettingsPromptActivity;
import com.velledex.cacheengine.savings.SurveyFragment;

public class VpnApplication extends CacheFrontApplication {
    protected VpnComponent component;

    @Override
    public void onCreate() {
        super.onCreate();
        
        // Set after the base onCreate, so this build uses the VPN domain blacklist dialog.
        CacheUtilities.setDomainBlacklistDialogActivityClass(VpnDomainBlacklistDialogActivity.class);
    }
    
    @Override
    public final void initComponents() {
        component = DaggerVpnInjectorComponent.builder()
            .cacheEngineModule(cacheManager)
            .vpnModule(new VpnModule()).build();
        CacheUtilities.initializeComponent(getApplicationContext(), component, component.getCommonComponent());

    }

    @Override
    public final Object load() {
        return component;
    }

    /**
     * The checks are separate ifs, not else-if, so an object that is an instance of several listed
     * types gets every matching injection. An object of none of the listed types is ignored.
     */
    @Override
    public final void store(Object result) {
        if (result instanceof BaseVpnCacheService) {
            component.injectBaseVpnService((BaseVpnCacheService)result);
        }

        if (result instanceof VpnServiceManager) {
            component.injectVpnServiceManager((VpnServiceManager)result);
        }

        if (result instanceof VpnPromptActivity) {
            component.injectVpnPromptActivity((VpnPromptActivity)result);
        }
        
        if (result instanceof VpnCacheService) {
            component.injectVpnCacheService((VpnCacheService)result);
        }
        
        if (result instanceof GpsSettingsPromptActivity) {
            component.injectGpsSettingsPromptActivity((GpsSettingsPromptActivity)result);
        }

        // A VpnSettingsActivity is injected through the SettingsActivity method, so only the
        // members Dagger knows for SettingsActivity are filled.
        if (result instanceof VpnSettingsActivity) {
            component.inject((SettingsActivity)result);
        }

        if (result instanceof VpnSetupWizardActivity) {
            component.injectVpnSetupWizardActivity((VpnSetupWizardActivity)result);
        }
        
        if (result instanceof SurveyFragment) {
            component.injectBillingActivity((SurveyFragment)result);
        }
    }
}
