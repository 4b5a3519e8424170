/*
 * Template for proxies kept in a settings table. Subclasses supply how one proxy string is written
 * and read and a scope name for messages, and this class turns those into the public enable,
 * disable and get calls.
 */
package com.velledex.androidproxylib;

import android.content.Context;

import com.velledex.core.logging.LoggerFactory2;

import org.slf4j.Logger;

public abstract class SettingsProxy extends ProxyMethod {
	private static final Logger logger = LoggerFactory2.INSTANCE
			.getLogger(SettingsProxy.class.getName());

	protected abstract boolean putProxy(Context context, String host, int port);

	protected abstract String readProxy(Context context);

	protected abstract String getScopeName();

	@Override
	public final ProxyResult enableProxy(Context context, String host,
			int port, String notapp) {
		logger.warn("enableProxy: host=" + host+ " port="+port + " exclude=" + notapp);

		ProxyResult result = new ProxyResult();
		// Success mirrors putProxy's boolean, e.g. "Write Global succeeded"; the exclusion list is
		// only logged.
		result.success = putProxy(context, host, port);
		result.message = "Write " + getScopeName() + (result.success ? " succeeded" : " failed");
		return result;
	}

	@Override
	public final ProxyResult disableProxy(Context context) {
		logger.warn("disableProxy");
		ProxyResult result = new ProxyResult();
		// A null host with port 0 is the clear request that subclasses turn into an empty string.
		result.success = putProxy(context, null, 0);
		result.message = "Clear " + getScopeName() + " settings " + (result.success ? "succeeded" : "failed");
		return result;
	}

	@Override
	public final ProxyResult getProxy(Context context) {
		// Always reports success, even when readProxy returns null.
		return new ProxyResult().succeed(readProxy(context));
	}
}
