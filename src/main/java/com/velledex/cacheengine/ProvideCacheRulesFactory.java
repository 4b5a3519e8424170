/*
 * Supplies a ReaderFactory by passing the DirectoryReaderFactory from its provider to
 * CacheEngineModule.provideReaderFactory.
 */
package com.velledex.cacheengine;

import com.velledex.q.transfer.ReaderFactory;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ProvideCacheRulesFactory implements Factory {
  private final CacheEngineModule module;

  /**
   * DirectoryReaderFactory has no import, so it resolves from this package.
   */
  private final Provider<DirectoryReaderFactory> provider;

  private ProvideCacheRulesFactory(CacheEngineModule module,
      Provider<DirectoryReaderFactory> provider) {
    this.module = module;
    this.provider = provider;
  }

  public static ProvideCacheRulesFactory create(final CacheEngineModule module,
      final Provider<DirectoryReaderFactory> provider) {
    return new ProvideCacheRulesFactory(module, provider);
  }

  @Override
  public final Object get() {
    // The provider is resolved on each get call, so this factory caches nothing.
    final ReaderFactory proxy = CacheEngineModule.provideReaderFactory(provider.get());
    // Null from the module method becomes a NullPointerException.
    if (proxy == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return proxy;
  }
}
