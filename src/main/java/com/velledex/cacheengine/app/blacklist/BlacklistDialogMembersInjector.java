/*
 * Injects the blacklist store into a DomainBlacklistDialogActivity. injectMembers takes one
 * BlacklistStore from the provider on each call and hands it to the static injectLookup, which
 * writes it into the activity's blacklistLookup field.
 */
package com.velledex.cacheengine.app.blacklist;

import com.velledex.device.BlacklistStore;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BlacklistDialogMembersInjector implements MembersInjector<DomainBlacklistDialogActivity> {
  private Provider<BlacklistStore> blacklistProvider;

  public BlacklistDialogMembersInjector(Provider<BlacklistStore> blacklistProvider) {
    this.blacklistProvider = blacklistProvider;
  }

  @Override
  public void injectMembers(DomainBlacklistDialogActivity instance) {
    injectLookup(instance, blacklistProvider.get());
  }

  public static void injectLookup(DomainBlacklistDialogActivity instance, BlacklistStore blacklistLookup) {
    instance.blacklistLookup = blacklistLookup;
  }
}
