/*
 * Exposes the module's provideSystemRandom, which takes no inputs, as the factory for
 * ServiceStartLatch.
 */
package com.velledex.cacheengine;

import com.velledex.util.ServiceStartLatch;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class UtilityFactory implements Factory<ServiceStartLatch> {
  private final CacheEngineModule module;

  private UtilityFactory(CacheEngineModule module) {
    this.module = module;
  }

  @Override
  public ServiceStartLatch get() {
    // A null result throws NullPointerException with the message below instead of reaching
    // callers.
    return Preconditions.checkNotNull(
        module.provideSystemRandom(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static UtilityFactory create(CacheEngineModule module) {
    return new UtilityFactory(module);
  }
}
