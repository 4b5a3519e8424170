/*
 * Works on the device-wide proxy through setGlobalProxy. That method picks the proxy class for the
 * running SDK level and builds an instance from host, port and exclusion list. It then invokes it
 * on the ConnectivityManager service. Checked reflection exceptions become ProxyException with a
 * step-specific message, which enableProxy and disableProxy log and copy into the ProxyResult.
 * getProxy formats this process's http.proxy system properties instead, and enableProxy compares
 * against them to skip a repeat call.
 */
package com.velledex.androidproxylib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;

import com.velledex.core.logging.LoggerFactory2;

/*
 * Sets the global proxy through ConnectivityManager.setGlobalProxy, called by reflection.
 */

public class GlobalProxyMethod extends ProxyMethod {
	
	private static final Logger log = LoggerFactory2.INSTANCE.getLogger(GlobalProxyMethod.class.getName());
	
	@Override
	public final ProxyResult getProxy(Context context) {
		ProxyResult result = new ProxyResult();
		
		try {
			// These are JVM properties of this process. An unset property formats as "null", for
			// example "null:null,  null".
			result.succeed(String.format("%s:%s,  %s", System.getProperty("http.proxyHost"), System.getProperty("http.proxyPort"), System.getProperty("http.nonProxyHosts")));
		} catch (Exception e)
		{
			result.message = e.getMessage();
		}
		
		return result;
	}
	
	@Override
	public final ProxyResult enableProxy(Context context, String host, int port, String exclude) {
		ProxyResult result = new ProxyResult();
		
		try {
			String proxyHost = System.getProperty("http.proxyHost");
			String proxyPort = System.getProperty("http.proxyPort");
			// The port is compared as text, so 8080 matches a property of "8080". A null host
			// throws here and ends in the outer catch.
			if (host.equals(proxyHost) && Integer.toString(port).equals(proxyPort)) {
				if (log.isDebugEnabled()) {
					log.debug("enableProxy: host=" + host + " port=" + port + " exclude=" + exclude);
				}
				result.succeed("Proxy already set: ");
			} else {
				log.warn("enableProxy: host=" + host + " port=" + port + " exclude=" + exclude);

				try {
					setGlobalProxy(context, host, port, exclude);
					result.succeed(String.format("Global proxy set: %s:%d,%s", host, port, exclude));
				} catch (ProxyException pe) {
					log.error("Can't unset proxy: " + pe.getMessage());
					result.message = pe.getMessage();
				}
			}
		} catch (Exception e) {
			log.error("Can't set proxy", e);
			result.message = e.getMessage();
			// Falls back to the cause's message when the exception has none of its own.
			if (result.message == null && e.getCause() != null) {
				result.message = e.getCause().getMessage();
			}
		}
		
		return result;
	}

	@Override
	public final ProxyResult disableProxy(Context context) {
		log.warn("disableProxy");
		ProxyResult result = new ProxyResult();
		
		try {
			// An empty host, port 0 and an empty exclusion list make up the proxy object handed to
			// setGlobalProxy.
			setGlobalProxy(context, "", 0, "");
			result.success = true;
		} catch (ProxyException pe) {
			log.error("Can't unset proxy: " + pe.getMessage());
			result.message = pe.getMessage();
		} catch (Exception e) {
			log.error("Can't unset proxy", e);
			result.message = e.getMessage();
			if (result.message == null && e.getCause() != null) {
				result.message = e.getCause().getMessage();
			}
		}
		
		return result;
	}

	
	/**
	 * Returns normally only after the proxy object was built and the invoke on ConnectivityManager
	 * completed without throwing.
	 */
	private static void setGlobalProxy(Context context, String host, int port, String exclude) throws ProxyException {
		// Get the Connectivity Manager
		Class<?> connectivityManagerClass;
		try {
			connectivityManagerClass = Class.forName("android.net.ConnectivityManager");
		}
		catch (ClassNotFoundException cnfe) {
			throw new ProxyException("Connectivity Manager not present.");
		}
	
		String proxyPropertiesName;
		// API level 19 and lower use ProxyProperties, later levels ProxyInfo. For example, SDK 19
		// gives android.net.ProxyProperties and SDK 21 gives android.net.ProxyInfo.
		if (Integer.valueOf(Build.VERSION.SDK_INT) <= Build.VERSION_CODES.KITKAT) {
			log.debug("Build version (" + Build.VERSION.SDK_INT + ") is KITKAT or earlier using 'android.net.ProxyProperties'");
			proxyPropertiesName = "android.net.ProxyProperties";
		} else {
			log.debug("Build version (" + Build.VERSION.SDK_INT + ") is > KITKAT using 'android.net.ProxyInfo'");
			proxyPropertiesName = "android.net.ProxyInfo";
		}

		// Get the property class
		Class<?> proxyPropertiesClass;
		try {
			proxyPropertiesClass = Class.forName(proxyPropertiesName);
		}
		catch (ClassNotFoundException cnfe) {
			throw new ProxyException("Proxy Properties not present.");
		}
		catch (RuntimeException re) {
			throw new ProxyException("Proxy Properties not available.");
		}
		catch (Error e) {
			throw new ProxyException("Failed to access Proxy Properties.");
		}
		

		// Get the constructor
		Constructor<?> proxyPropertiesConstructor;
		try {
			proxyPropertiesConstructor = proxyPropertiesClass.getConstructor(new Class[] {String.class, int.class, String.class});
		}
		catch (NoSuchMethodException nsme) {
			throw new ProxyException("Unexpected Proxy Properties type encountered.");
		}
	
		// Create the property object
		proxyPropertiesConstructor.setAccessible(true);
		Object proxyPropertiesInstance;
		try {
			proxyPropertiesInstance = proxyPropertiesConstructor.newInstance(new Object[] {host, port, exclude});
		}
		catch (InstantiationException ie) {
			throw new ProxyException("Unable to create Proxy Properties.", ie);
		}
		catch (IllegalAccessException iae) {
			throw new ProxyException("Unable to access Proxy Properties.", iae);
		}
		catch (IllegalArgumentException iare) {
			throw new ProxyException("Unexpected Proxy Properties initialization.", iare);
		}
		catch (InvocationTargetException ite) {
			// The exception thrown inside the constructor is unwrapped so its message reaches the
			// result text.
			Throwable target = ite.getTargetException();
			if (target != null) {
				throw new ProxyException("Unable to create Proxy Properties: " + target.getMessage(), target);
			}
			throw new ProxyException("Unable to create Proxy Properties.", ite);
		}
	
		// Get the setProxy method
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		Method setGlobalProxyMethod;
		try {
			// getDeclaredMethod searches only methods declared on ConnectivityManager itself, with
			// the chosen proxy class as the single parameter type.
			setGlobalProxyMethod = connectivityManagerClass.getDeclaredMethod("setGlobalProxy", new Class[]{proxyPropertiesClass});
		}
		catch (NoSuchMethodException nsme) {
			throw new ProxyException("Unexpected Proxy Properties method encountered.");
		}

		// Set the proxy
		try {
			setGlobalProxyMethod.invoke(connectivityManager, new Object[] {proxyPropertiesInstance});
		}
		catch (IllegalAccessException iae) {
			throw new ProxyException("Unable to access Proxy Properties setting.", iae);
		}
		catch (IllegalArgumentException iare) {
			throw new ProxyException("Unexpected Proxy Properties setting.", iare);
		}
		catch (InvocationTargetException ite) {
			Throwable target = ite.getTargetException();
			if (target != null) {
				throw new ProxyException("Unable to set Proxy Properties setting: " + target.getMessage(), target);
			}
			throw new ProxyException("Unable to set Proxy Properties setting.", ite);
		}
	}
}
