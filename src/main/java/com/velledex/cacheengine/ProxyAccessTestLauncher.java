/*
 * Serves MmcReporter requests by running a proxy access test on a new background thread. It keeps
 * the module's connection context, preferences, test state, test callback, proxy manager and
 * network callbacks, and passes them to each thread it builds, together with the caller's manual
 * flag and result callback.
 */
package com.velledex.cacheengine;

import com.velledex.cacheengine.manager.MmcReporter;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.core.Callback;
import com.velledex.core.NetworkCallbacks;
import com.velledex.core.Preferences;
import com.velledex.cache2.ConnectionContext;
import com.velledex.proxyserver.ProxyAccessTestThread;
import com.velledex.proxyserver.ProxyTestCallback;
import com.velledex.proxyserver.ProxyTestState;

final class ProxyAccessTestLauncher
		implements MmcReporter {

	private final CacheEngineModule module;

	private final ConnectionContext connectionContext;
	private final Preferences preferences;
	private final ProxyTestState testState;
	private final ProxyTestCallback testCallback;
	private final DataCompressionProxyManager proxyManager;
	private final NetworkCallbacks networkCallbacks;

	ProxyAccessTestLauncher(
			CacheEngineModule module,
			ConnectionContext connectionContext,
			Preferences preferences,
			ProxyTestState testState,
			ProxyTestCallback testCallback,
			DataCompressionProxyManager proxyManager,
			NetworkCallbacks networkCallbacks) {
		
		this.module = module;
		this.connectionContext = connectionContext;
		this.preferences = preferences;
		this.testState = testState;
		this.testCallback = testCallback;
		this.proxyManager = proxyManager;
		this.networkCallbacks = networkCallbacks;
	}

	@Override
	public final void fetchMmcValue(boolean isManual, Callback<String> callback) {
		// Every call builds and starts its own thread and returns at once. Calls are not
		// serialized here, so overlapping requests run overlapping tests that share one
		// ProxyTestState.
		final ProxyAccessTestThread proxyAccessTestThread = new ProxyAccessTestThread(connectionContext, preferences,
				testState, testCallback, proxyManager, networkCallbacks, isManual, callback);
		proxyAccessTestThread.start();
	}
}
