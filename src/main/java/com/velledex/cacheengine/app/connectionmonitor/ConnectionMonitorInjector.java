/*
 * Supplies ConnectionMonitorActivity's userActivityTracker, either from a provider through
 * injectMembers or directly through the static setter.
 */
package com.velledex.cacheengine.app.connectionmonitor;

import dagger.MembersInjector;

import javax.inject.Provider;

import com.velledex.user.activity.ActivityRecognitionManager;

/**
 * Fills ConnectionMonitorActivity.userActivityTracker from a provider. userActivityProvider has no
 * setter here; the constructor assigns it.
 */
public final class ConnectionMonitorInjector implements MembersInjector {

	//Fields
	private Provider<ActivityRecognitionManager> userActivityProvider;

	/**
	 * Stores the provider, and injectMembers calls get on it once for each instance it fills.
	 */
	public ConnectionMonitorInjector(Provider<ActivityRecognitionManager> userActivityProvider) {
		this.userActivityProvider = userActivityProvider;
	}

	/**
	 * A static factory that has the same effect as calling the constructor.
	 */
	public static MembersInjector create(Provider<ActivityRecognitionManager> userActivityProvider) {
		return new ConnectionMonitorInjector(userActivityProvider);
	}

	//Methods
	@Override
	public final void injectMembers(Object instance) {
		((ConnectionMonitorActivity)instance).userActivityTracker = userActivityProvider.get();

	}

	/**
	 * Assigns the given manager directly, without going through a provider.
	 */
	public static void setUserActivityTracker(ConnectionMonitorActivity activity,	ActivityRecognitionManager activityManager) {
		activity.userActivityTracker = activityManager;
	}

}
