package com.velledex.cacheengine.manager;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Fills the @Inject fields of WifiSessionListenerIntentService.
 */
public final class WifiSessionListenerIntentService_MembersInjector implements MembersInjector<WifiSessionListenerIntentService> {
    private final Provider<SsidCountRecorder> recorderProvider;

    /**
     * Private constructor, so instances are built only through create.
     */
    private WifiSessionListenerIntentService_MembersInjector(Provider<SsidCountRecorder> recorderProvider) {
        this.recorderProvider = recorderProvider;
    }

    public static MembersInjector<WifiSessionListenerIntentService> create(Provider<SsidCountRecorder> recorderProvider) {
        return new WifiSessionListenerIntentService_MembersInjector(recorderProvider);
    }

    @Override
    public void injectMembers(WifiSessionListenerIntentService instance) {
        // The provider is called once per injection. Whether services share one recorder depends
        // on how the provider is bound.
        injectRecorder(instance, recorderProvider.get());
    }

    public static void injectRecorder(WifiSessionListenerIntentService instance, SsidCountRecorder recorder) {
        instance.recorder = recorder;
    }
}
