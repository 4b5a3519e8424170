/*
 * Sets the http.proxyHost and http.proxyPort system properties by invoking
 * android.os.SystemProperties.set through reflection. Only enableProxy acts: getProxy and
 * disableProxy return a fresh result that is not marked as successful, and the exclusion list is
 * only logged.
 */
package com.velledex.androidproxylib;

import android.content.Context;

import dalvik.system.DexFile;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

import com.velledex.core.logging.LoggerFactory2;

import org.slf4j.Logger;

public class ReflectiveProxy extends ProxyMethod {
    private static final Logger logger = LoggerFactory2.INSTANCE.getLogger(ReflectiveProxy.class.getName());

	private static void setSystemProperty(Context ctx, String name,
			String value) throws Exception {
		// The DexFile and loader are created but never used; a missing or unreadable file
		// is ignored.
		DexFile dx = null;
		try {
			dx = new DexFile(new File("/system/app/SecSettings.apk"));
		} catch (IOException e) {
			logger.warn("DexFile not loaded: " + e.getMessage());
		}
		ClassLoader loader = ctx.getClassLoader();
		// The class is resolved by name, and set(String, String) is a static method, so the first
		// argument to invoke is ignored; any lookup, access or invocation failure propagates as
		// Exception.
		Class cls = Class
				.forName("android.os.SystemProperties");
		Method meth = cls.getMethod("set",
				String.class, String.class);
		meth.invoke(cls, new String(name), new String(
				value));
	}

	@Override
	public final ProxyResult getProxy(Context context) {
		return new ProxyResult();
	}

	@Override
	public final ProxyResult enableProxy(Context context, String host,
			int port, String nonProxy) {
		logger.warn("enableProxy: host=" + host+ " port=" + port + " exclude=" + nonProxy);

		ProxyResult result = new ProxyResult();
		try {
			// Host is written before port, so if the port call throws, the host property stays set
			// and the result carries the exception message.
			setSystemProperty(context, "http.proxyHost",
					host);
			setSystemProperty(context, "http.proxyPort", Integer
					.toString(port));
			result.succeed("Proxy set: ");
		} catch (Exception e) {
			result.message = e.getMessage();
		}
		return result;
	}

	@Override
	public final ProxyResult disableProxy(Context context) {
		logger.warn("disableProxy");
		return new ProxyResult();
	}
}
