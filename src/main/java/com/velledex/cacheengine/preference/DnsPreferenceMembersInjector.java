/*
 * Dagger members injector that puts a Preferences object into the settings field of a
 * DnsPreference. injectMembers asks the provider for a value on every call and hands it to the
 * static helper, which can also be called directly with any Preferences instance.
 */
package com.velledex.cacheengine.preference;

import com.velledex.core.Preferences;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DnsPreferenceMembersInjector implements MembersInjector<DnsPreference> {
    private Provider<Preferences> settings;

    public DnsPreferenceMembersInjector(Provider<Preferences> settings) {
        this.settings = settings;
    }

    public static MembersInjector<DnsPreference> create(Provider<Preferences> settings) {
        return new DnsPreferenceMembersInjector(settings);
    }

    @Override
    public void injectMembers(DnsPreference instance) {
        injectDnsField(instance, this.settings.get());
    }

    public static void injectDnsField(DnsPreference instance, Preferences preferences) {
        instance.settings = preferences;
    }
}
