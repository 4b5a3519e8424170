/*
 * A Dagger members injector that copies one value from each of three providers into the fragment's
 * protected @Inject fields. It assigns them directly, which works because both classes share a
 * package. injectMembers is what the component runs from onActivityCreated. The static setters
 * assign a single field each.
 */
package com.velledex.cacheengine.savings;

import com.velledex.cache4.CacheAllocator;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.common.storage.base.StorageManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class StatsDialogFragment_MembersInjector implements MembersInjector<StatsDialogFragment> {
  private Provider<StoreFactory> dataSourceManagerProvider;
  private Provider<StorageManager> accountProviderProvider;
  private Provider<CacheAllocator> cacheStoreProvider;

  public StatsDialogFragment_MembersInjector(Provider<StoreFactory> dataSourceManagerProvider,
      Provider<StorageManager> accountProviderProvider, Provider<CacheAllocator> cacheStoreProvider) {
    this.dataSourceManagerProvider = dataSourceManagerProvider;
    this.accountProviderProvider = accountProviderProvider;
    this.cacheStoreProvider = cacheStoreProvider;
  }

  public static MembersInjector<StatsDialogFragment> create(Provider<StoreFactory> dataSourceManagerProvider,
      Provider<StorageManager> accountProviderProvider, Provider<CacheAllocator> cacheStoreProvider) {
    return new StatsDialogFragment_MembersInjector(dataSourceManagerProvider, accountProviderProvider, cacheStoreProvider);
  }

  @Override
  public final void injectMembers(final StatsDialogFragment instance) {
    // get() is called on each provider once per injection. Whether repeated calls return the same
    // instance depends on each provider's binding.
    instance.dataSourceManager = dataSourceManagerProvider.get();
    instance.accountProvider = accountProviderProvider.get();
    instance.cacheStore = cacheStoreProvider.get();
  }

  /**
   * Sets only this field, leaving the other two as they are.
   */
  public static void setDataSourceManager(StatsDialogFragment instance, StoreFactory dataSourceManager) {
      instance.dataSourceManager = dataSourceManager;
  }

  public static void setAccountProvider(StatsDialogFragment instance, StorageManager accountProvider) {
      instance.accountProvider = accountProvider;
  }

  public static void setCacheStore(StatsDialogFragment instance, CacheAllocator cacheStore) {
      instance.cacheStore = cacheStore;
  }
}
