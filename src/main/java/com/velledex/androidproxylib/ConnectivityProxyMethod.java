/*
 * Reads and writes the HTTP proxy on the active network's link properties by calling
 * ConnectivityManager and LinkProperties methods through reflection. enableProxy and disableProxy
 * both go through setHttpProxy, where a null host means clear the proxy. getProxy reads the
 * current proxy back as text. Failures are caught and reported in the ProxyResult's message rather
 * than thrown.
 */
package com.velledex.androidproxylib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.slf4j.Logger;

import com.velledex.core.logging.LoggerFactory2;

public class ConnectivityProxyMethod extends ProxyMethod {
	/**
	 * Loaded with Class.forName in setHttpProxy; its (String, int, String) constructor builds the
	 * object passed to LinkProperties.setHttpProxy.
	 */
	private static final String CLS_PROXY_PROPERTIES = "android.net.ProxyProperties";


	private static final Logger log = LoggerFactory2.INSTANCE.getLogger(ConnectivityProxyMethod.class.getSimpleName());

	@Override
	public final ProxyResult enableProxy(Context context, String host, int port, String exclude) {
		log.warn("enableProxy: host=" + host + " port=" + port + " exclude=" + exclude);

		return setHttpProxy(context, host, port, exclude);	
	}

	@Override
	public final ProxyResult disableProxy(Context context) {
		log.warn("disableProxy");

		// With a null host, setHttpProxy passes null to LinkProperties.setHttpProxy instead of
		// building a proxy object.
		return setHttpProxy(context, null, 0, null);	
	}

	@Override
	public final ProxyResult getProxy(Context context) {
		ProxyResult result = new ProxyResult();
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		try {
			Method getLinkProperties = connectivityManager.getClass().getMethod("getActiveLinkProperties");
			Object linkProperties = getLinkProperties.invoke(connectivityManager);
	
			Method getHttpProxy = linkProperties.getClass().getMethod("getHttpProxy");
			Object httpProxy = getHttpProxy.invoke(linkProperties);
	
	
			// A null proxy still counts as success, with the message "Proxy not set"; otherwise
			// the message is the proxy object's toString.
			if (httpProxy == null)
				result.succeed("Proxy not set");
			else {
				result.succeed(httpProxy.toString());
			}
		} catch (Exception e)
		{
		
			// success stays false here, and the message is the exception's own, which may be null.
			result.message = e.getMessage();
		}
		return result;
	}
	

	private static ProxyResult setHttpProxy(Context context, String host, int port, String exclude) {
		ProxyResult result = new ProxyResult();
		Method methodGetLink=null;
		
	    try {
	      //begin get active default link properties to access httpProxy from it
	      methodGetLink = ConnectivityManager.class.getMethod("getActiveLinkProperties");
	  		}
	    catch (NoSuchMethodException e) {
	      result.message=e.getMessage();
        } catch (Exception e) {
          result.message="setHttpProxy failure";
        }
	    
        try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			Object linkProperties = methodGetLink.invoke(cm);

			if (linkProperties == null) {
				result.message = "No active link";
			}
			else {
				Class<?> clsProxyProperties = Class.forName(CLS_PROXY_PROPERTIES);
				Method mSetHttpProxy = linkProperties.getClass().getMethod("setHttpProxy", clsProxyProperties);
				
				if (host != null) {
					Class<?>[] types = { String.class, int.class, String.class };
					Object[] args = { host, port, exclude };
					Constructor<?> ctnStr = clsProxyProperties.getConstructor(types);
					Object proxyProperties = ctnStr.newInstance(args);
					mSetHttpProxy.invoke(linkProperties, proxyProperties);
				}
				else
				{
					mSetHttpProxy.invoke(linkProperties, new Object[] { null });
				}
				NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
				activeNetwork.getType();
				// Success is set only after the proxy call and the read of the active NetworkInfo
				// both return without throwing.
				result.success = true;
			}
		} catch (SecurityException e) {
	
			result.message=e.getMessage();
		} catch (Exception e) {
	
			result.message=e.getMessage();
		}
        return result;
	}
}
