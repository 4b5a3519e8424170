/*
 * Writes the proxy to the secure settings table's HTTP_PROXY key as "host:port". A null host
 * writes an empty string, which is how the inherited disable call clears the setting.
 */
package com.velledex.androidproxylib;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings.Secure;

public final class SecureSettingsProxy extends SettingsProxy {
	@Override
	protected final boolean putProxy(Context context, String host, int port) {
		ContentResolver resolver = context.getContentResolver();
		String settings = host == null ? "" : host + ":" + port;
		return Secure
				.putString(resolver, Secure.HTTP_PROXY, settings);
	}

	@Override
	protected final String readProxy(Context context) {
		ContentResolver resolver = context.getContentResolver();
		return Secure.getString(resolver,
				Secure.HTTP_PROXY);
	}

	@Override
	protected final String getScopeName() {
		return "Secure";
	}
}
