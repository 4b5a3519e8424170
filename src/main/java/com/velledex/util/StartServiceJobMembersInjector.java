/*
 * Dagger members injector for StartServiceJob. Each injectMembers call takes one instance from
 * each of the three providers and stores it in the job's fields through the static setters, which
 * can also be called directly.
 */
package com.velledex.util;

import com.velledex.cacheengine.manager.ServiceStateChecker;
import com.velledex.common.logging.NetworkProbe;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class StartServiceJobMembersInjector implements MembersInjector {
  private  Provider<NetworkProbe> helperProvider;

  private  Provider<ServiceStartLatch> latchProvider;

  private  Provider<ServiceStateChecker> managerProvider;

  public StartServiceJobMembersInjector(
      Provider<NetworkProbe> helperProvider,
      Provider<ServiceStartLatch> latchProvider,
      Provider<ServiceStateChecker> managerProvider) {
    this.helperProvider = helperProvider;
    this.latchProvider = latchProvider;
    this.managerProvider = managerProvider;
  }

  public static MembersInjector create(
      Provider<NetworkProbe> helperProvider,
      Provider<ServiceStartLatch> latchProvider,
      Provider<ServiceStateChecker> managerProvider) {
    return new StartServiceJobMembersInjector(helperProvider, latchProvider, managerProvider);
  }

  @Override
  public final void injectMembers(Object instance) {
    // An instance that is not a StartServiceJob fails here with ClassCastException before any
    // field is set.
    StartServiceJob job = (StartServiceJob) instance;
    setLatch(job, latchProvider.get());
    setManager(job, managerProvider.get());
    setHelper(job, helperProvider.get());
  }

  /**
   * The latch goes into serviceStatusChecker, the ServiceStateChecker into foregroundController
   * and the NetworkProbe into serviceClassProvider.
   */
  public static void setLatch(StartServiceJob instance, ServiceStartLatch latch) {
    instance.serviceStatusChecker = latch;
  }

  public static void setManager(StartServiceJob instance, ServiceStateChecker manager) {
    instance.foregroundController = manager;
  }

  public static void setHelper(StartServiceJob instance, NetworkProbe helper) {
    instance.serviceClassProvider = helper;
  }
}
