/*
 * Stores the proxy as one "host:port" string under the global HTTP_PROXY setting, available from
 * API 17. For example, host "proxyhost" and port 8080 give "proxyhost:8080", while a null host
 * writes an empty string, which is how the inherited disable call clears it.
 */
package com.velledex.androidproxylib;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings.Global;

@TargetApi(17)
public final class GlobalSettingsProxy extends SettingsProxy {
	@Override
	protected final boolean putProxy(Context context, String host, int port) {
		ContentResolver resolver = context.getContentResolver();
		String settings = host == null ? "" : host + ":" + port;
		return Global.putString(resolver, Global.HTTP_PROXY, settings);
	}

	@Override
	protected final String readProxy(Context context) {
		ContentResolver resolver = context.getContentResolver();
		return Global.getString(resolver, Global.HTTP_PROXY);
	}

	@Override
	protected final String getScopeName() {
		return "Global";
	}
}
