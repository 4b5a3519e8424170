/*
 * Dagger members injector for BaseCacheService: it keeps the five providers given to its
 * constructor or to create, and injectMembers fills the service's context, backgroundLimits,
 * prefs, serviceHelper and notifier2 fields from them. Each static inject method sets one of those
 * fields directly from a given value, without going through providers.
 */
package com.velledex.cacheengine.manager;

import android.content.Context;

import com.velledex.ManualModeManager;
import com.velledex.core.EventStore;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ManagerMembersInjector implements MembersInjector {
  /**
   * The argument must be a BaseCacheService, or the cast throws ClassCastException; each
   * provider's get is called once per injection, in the order context, limits, prefs, helper,
   * notifier.
   */
  @Override
  public final void injectMembers(Object service) {
    // The constructor assigns the providers.
    BaseCacheService cacheService = (BaseCacheService) service;
    cacheService.context = (contextProvider.get());
    cacheService.backgroundLimits = (bfProvider.get());
    cacheService.prefs = (coreProvider.get());
    cacheService.serviceHelper = (mainProvider.get());
    cacheService.notifier2 = (adProvider.get());
  }

  public static void injectContext(BaseCacheService service, Context context) {
    service.context = context;
  }

  public static void injectMainDependency(BaseCacheService service, ManualModeManager serviceHelper) {
    service.serviceHelper = serviceHelper;
  }

    /**
     * The EventStore goes into the field named prefs.
     */
    public static void injectCoreDependency(BaseCacheService service, EventStore eventStore) {
    service.prefs = eventStore;
  }

  public static void injectAdDependency(BaseCacheService service, ManagerHolder managerHolder) {
    service.notifier2 = managerHolder;
  }

  public static void injectBfDependency(BaseCacheService service, ServiceStateChecker backgroundLimits) {
    service.backgroundLimits = backgroundLimits;
  }

  /**
   * Assigned only in the constructor; they are not final, but nothing in this class reassigns
   * them.
   */
  private Provider<ManualModeManager> mainProvider;
  private Provider<ServiceStateChecker> bfProvider;
  private Provider<EventStore> coreProvider;
  private Provider<ManagerHolder> adProvider;

    private Provider<Context> contextProvider;

  public ManagerMembersInjector(
      Provider<ManualModeManager> mainProvider,
      Provider<ServiceStateChecker> bfProvider,
      Provider<EventStore> coreProvider,
      Provider<ManagerHolder> adProvider,
      Provider<Context> contextProvider) {
    this.mainProvider = mainProvider;
    this.bfProvider = bfProvider;
    this.coreProvider = coreProvider;
    this.adProvider = adProvider;
    this.contextProvider = contextProvider;
  }

  /**
   * Equivalent to calling the constructor, with the arguments in the same order.
   */
  public static MembersInjector create(
      Provider<ManualModeManager> mainProvider,
      Provider<ServiceStateChecker> bfProvider,
      Provider<EventStore> coreProvider,
      Provider<ManagerHolder> adProvider,
      Provider<Context> contextProvider) {
    return new ManagerMembersInjector(mainProvider, bfProvider, coreProvider, adProvider,
        contextProvider);
  }
}
