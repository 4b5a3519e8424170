/*
 * Fills the dependency fields of a DebugActivity. injectMembers casts the given object and pulls
 * one value from each of six providers into the matching field, while each static setter assigns
 * one field directly from a supplied value.
 */
package com.velledex.cacheengine.app.misc;

import com.velledex.cache4.CacheAllocator;
import com.velledex.common.storage.base.StorageManager;
import com.velledex.common.cache3.CacheStoreProvider2;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.core.Preferences;
import com.velledex.proxyserver.ProxyRequestListener;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DebugActivityInjector implements MembersInjector {
  private Provider<StoreFactory> storeFactoryProvider;

  private Provider<CacheStoreProvider2> cacheStoreProvider;

  private Provider<StorageManager> storageManagerProvider;

  private Provider<ProxyRequestListener> proxyRequestListenerProvider;

  private Provider<Preferences> preferencesProvider;

  private Provider<CacheAllocator> cacheAllocatorProvider;

  @Override
  public void injectMembers(Object instance) {
    // The cast throws ClassCastException for anything but a DebugActivity. Each provider's get()
    // runs once per call, in field order, so the providers' own scoping decides whether instances
    // are shared between activities.
    DebugActivity activity = (DebugActivity) instance;
    activity.storeFactory = storeFactoryProvider.get();
    activity.cacheStore = cacheStoreProvider.get();
    activity.storageManager = storageManagerProvider.get();
    activity.proxyRequestListener = proxyRequestListenerProvider.get();
    activity.preferences = preferencesProvider.get();
    activity.cacheAllocator = cacheAllocatorProvider.get();
  }

  /**
   * Sets only storeFactory and leaves the other five fields as they are; the remaining static
   * setters follow the same one-field pattern, so a single dependency can be swapped without
   * touching the rest.
   */
  public static void setStoreFactory(DebugActivity instance, StoreFactory storeFactory) {
    instance.storeFactory = storeFactory;
  }

  public static void setCacheStore(DebugActivity instance, CacheStoreProvider2 cacheStore) {
    instance.cacheStore = cacheStore;
  }

  public static void setStorageManager(DebugActivity instance, StorageManager storageManager) {
    instance.storageManager = storageManager;
  }

  public static void setProxyRequestListener(DebugActivity instance, ProxyRequestListener proxyRequestListener) {
    instance.proxyRequestListener = proxyRequestListener;
  }

  public static void setPreferences(DebugActivity instance, Preferences preferences) {
    instance.preferences = preferences;
  }

  public static void setCacheAllocator(DebugActivity instance, CacheAllocator cacheAllocator) {
    instance.cacheAllocator = cacheAllocator;
  }
}
