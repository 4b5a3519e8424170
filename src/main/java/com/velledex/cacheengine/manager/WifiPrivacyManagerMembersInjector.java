/*
 * Sets the field-injected AgentSettings on a WifiPrivacyManager, either from a provider through
 * injectMembers or directly through the static injectPhone that the factory calls.
 */
package com.velledex.cacheengine.manager;

import com.velledex.cache4.AgentSettings;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class WifiPrivacyManagerMembersInjector implements MembersInjector {
    private Provider<AgentSettings> phoneProvider;

    @Override
    public final void injectMembers(Object obj) {
        ((WifiPrivacyManager) obj).phoneNumberSource = this.phoneProvider.get();
    }

    /**
     * Plain field assignment with no check, so null is stored as given.
     */
    public static void injectPhone(WifiPrivacyManager wifiPrivacyManager, AgentSettings agentSettings) {
        wifiPrivacyManager.phoneNumberSource = agentSettings;
    }
}
