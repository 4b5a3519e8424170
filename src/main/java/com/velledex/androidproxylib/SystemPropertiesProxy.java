/*
 * Sets, clears and reads the standard Java HTTP proxy properties (host, port, non-proxy hosts) of
 * the current process. Each call catches any exception and returns its message instead of
 * throwing.
 */
package com.velledex.androidproxylib;

import android.content.Context;

import com.velledex.core.logging.LoggerFactory2;

import org.slf4j.Logger;

public class SystemPropertiesProxy extends ProxyMethod {
    private static final Logger logger = LoggerFactory2.INSTANCE.getLogger(SystemPropertiesProxy.class.getName());

	@Override
	public final ProxyResult getProxy(Context context) {
		ProxyResult result = new ProxyResult();
		try {
			// Unset properties format as "null", so with no proxy the result reads "null:null,
			// null".
			result.succeed(String.format("%s:%s,  %s", System
					.getProperty("http.proxyHost"), System
					.getProperty("http.proxyPort"), System
					.getProperty("http.nonProxyHosts")));
		} catch (Exception e) {
			result.message = e.getMessage();
		}
		return result;
	}

	@Override
	public final ProxyResult enableProxy(Context context, String host,
			int port, String list) {
		logger.warn("enableProxy: host=" +host+" port=" + port+ " exclude=" + list);
	
		ProxyResult result = new ProxyResult();
		try {
			// System.setProperty throws NullPointerException for a null host; the catch below
			// turns it into the result message.
			System.setProperty("http.proxyHost", host);
			System.setProperty("http.proxyPort", Integer.toString(port));
			// The caller's exclusion list is applied; a null list clears it.
			if (list != null) {
				System.setProperty("http.nonProxyHosts", list);
			} else {
				System.clearProperty("http.nonProxyHosts");
			}
			// For host "proxyhost", port 8080 and a null list, the message reads "Proxy set:
			// proxyhost:8080,null".
			result.succeed("Proxy set: " + host+":" + port+"," +list);
		} catch (Exception e) {
			result.message = e.getMessage();
		}
		return result;
	}

	@Override
	public final ProxyResult disableProxy(Context context) {
		logger.warn("disableProxy");
	
		ProxyResult result = new ProxyResult();
		try {
			// All three properties are cleared; clearing a property that was never set does not
			// throw.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			System.clearProperty("http.nonProxyHosts");
			result.succeed("Proxy set: ");
		} catch (Exception e) {
			result.message = e.getMessage();
		}
		return result;
	}
}
