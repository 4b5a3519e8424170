/*
 * Contract for proxy strategies: enable with host, port and exclusions, disable, and read back.
 */
package com.velledex.androidproxylib;

import android.content.Context;

public abstract class ProxyMethod {
	abstract public ProxyResult enableProxy(Context context, String host, int port, String exclude);
	abstract public ProxyResult disableProxy(Context context);
	abstract public ProxyResult getProxy(Context context);
}
