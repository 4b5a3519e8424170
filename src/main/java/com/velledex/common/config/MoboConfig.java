package com.velledex.common.config;

import org.apache.commons.lang3.StringUtils;
import com.velledex.core.TrialManager;
import com.velledex.q.error.WrappedException;

public class MoboConfig implements MoboConfigBase {
	private static final String DEFAULT_APPNAME = AppConfig.AppConfigName.GENERIC.getName();
   	private static final long serialVersionUID = -1610030955580478174L;
  	private GlobalConfig global;	
	private AppConfig[] apps;
	private AppConfig defaultApp;
	private AuthConfig[] auths;
	private ProxyConfig proxy;
	private LocalizedTextConfig localizedText = new LocalizedTextConfig();
	
	
	public MoboConfig() {
		super();
	}
	public GlobalConfig getGlobal() {
        return this.global;
    }

    public void setGlobal(GlobalConfig global) {
        this.global = global;
    }
    public AppConfig[] getApps() {
		return apps;
	}
	public void setApps(AppConfig[] apps) {
		this.apps = apps;
	}
	/**
	 * Synchronized, so the first caller fixes the cached app and later calls return that same
	 * object. It tries the app name of the GENERIC entry first and, if that name has no match,
	 * takes the first array entry.
	 */
	public synchronized AppConfig getDefaultApp() {
		if(defaultApp==null) {
			try {
				defaultApp = getApp(DEFAULT_APPNAME);
			} catch (WrappedException e) {
				defaultApp = this.apps[0];
			}
		}
		return defaultApp;
	}
	public AppConfig getApp(String appName) throws WrappedException {
		for(AppConfig app : this.getApps()) {
			// A name of "*" matches the first app in the array, whatever that app is called.
			// Otherwise the names must be equal, and a null name matches only an app whose name is
			// null.
			if("*".equals(appName) || StringUtils.equals(appName, app.getName())) {
				return app;
			}
		}
		
		throw new WrappedException("App config not found: "+appName);
		
	}
	public boolean existsAppType(String type) {
		for(AppConfig app : this.getApps()) {
			if("*".equals(type) || StringUtils.equals(type, app.getName())) {
				return true;
			}
		}
		return false;
	}
	public AuthConfig[] getAuths() {
		return auths;
	}
	public void setAuths(AuthConfig[] auths) {
		this.auths = auths;
	}
	
	public AuthConfig getAuthByName(String name) throws WrappedException {
		for(AuthConfig auth : auths) {
			// Matching here ignores case, unlike the app lookups, and the first entry in array
			// order wins.
			if(auth.getName().equalsIgnoreCase(name))
				return auth;
		}
		throw new WrappedException("No auth config matches name: "+name);
	}
	public AuthConfig getAuthByUrl(String url) throws WrappedException {
		for(AuthConfig auth : auths) {
			if(auth.getFormAuth().isLoginUrl(url))
				return auth;
		}
		throw new WrappedException("No auth config matches URL: "+url);
	}
    public LocalizedTextConfig getLocalizedText() {
        return this.localizedText;
    }
    public void setLocalizedText(LocalizedTextConfig localizedText) {
        this.localizedText = localizedText;
    }


    @Override
	public void validate() {
		this.global.validate();
		
		// Apps must be present and non-empty, which the apps[0] fallback in getDefaultApp relies
		// on. Auths may be null.
		if(this.apps==null || this.apps.length==0)
			throw new IllegalArgumentException("No apps configured");
		
		for(AppConfig app : apps)
			app.validate();		
		
		if(this.auths!=null) {
			for(AuthConfig auth : auths)
				auth.validate();			
		}
		
		// A missing proxy section is filled with a default ProxyConfig before it is validated, the
		// same object getProxy() would create.
		if(this.proxy==null) {
			proxy = new ProxyConfig();
		}
		proxy.validate();
		this.localizedText.validate();
	}
	public ProxyConfig getProxy() {
		if(proxy==null) {
			proxy = new ProxyConfig();
		}
		return proxy;
	}
	public void setProxy(ProxyConfig proxy) {
		this.proxy = proxy;
	}

	static private final Class<?>[] unused = new Class[] {
		CacheConfig.class,
		CacheGetConfig.class,
		AppConfigId.class,
		ProxyConfig.class,
		SimRestrictionConfig.class,

		MoboAccountInfo.class,
		AccountInfoConfig.class,

		TrialManager.class,
		BandwidthManagementConfig.class,
		
		DnsConfig.class,
		DnsProtocolConfig.class,
		DnsConfig.DnsMethods.class,

		BillingConfig.class,
        LocalizedTextConfig.class,
        BrandingConfig.StatusBarTextColor.class
	};
	
	static private String currentVersion = "0.0.0.0";
    public static String getCurrentVersion() {
        return currentVersion;
    }
    public static void setCurrentVersion(String version) {
        currentVersion = version;
    }
}
