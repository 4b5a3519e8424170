/*
 * Serializable settings record for one configured account or site: identifiers, URL matching, user
 * permissions, authentication options, connectivity-test parameters and cache limits. Every
 * property is a plain getter and setter pair with no validation. toString renders them all in one
 * bracketed line. Lists are kept as the references passed in.
 */
package com.velledex.agent.messaging.model;

import java.io.Serializable;
import java.util.List;

public class Account implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The two values are the kinds of connection test that _testType can hold. The class keeps
	 * _testTcpPort and _testHttpUrl side by side and does not check that they agree with the
	 * chosen type.
	 */
	public static enum ConnectTestType {
		TCP, HTTP
	}

	private long _siteConfigOid;
	private long _serverOid;
	
	/**
	 * An ordinary data field exposed through getVersion/setVersion. It is separate from
	 * serialVersionUID, which governs Java serialization compatibility.
	 */
	private int version;
	
	private boolean _enabled;
	private String _url;
	private String _name;
	
	private boolean _isAccountTemplate;
	private boolean _isUrlRegEx;
	private boolean _isAutoBaseUrl;
	/**
	 * Stored and returned by reference, so callers that change the returned list change this
	 * account.
	 */
	private List<String> _hostAliases;
	/**
	 * The only list field without the underscore prefix. toString prints it through each
	 * UrlExpiration's own toString.
	 */
	private List<UrlExpiration> expirationPatterns;
	
	private String _appTypeForce;
	
	private boolean _isUserEditable;
	/**
	 * The explicit false initializers here equal Java's default for boolean. Removing them does
	 * not change behaviour.
	 */
	private boolean _isUserDisableable = false;
	private boolean _isUserSyncable = false;
	
	private boolean _isUserCanEditConnectivity = false;
	private boolean _isUserCanEditSyncSchedule = false;
	private boolean _isUserCanEditLocation = false;
	private boolean _isUserCanEditCacheDetails = false;
	private boolean _isUserCanPurgeCache = false;

	/**
	 * _isPwRequired and _isIwaEnabled are independent flags. Nothing here stops both from being
	 * true.
	 */
	private boolean _isPwRequired;
	private boolean _isIwaEnabled;

	/**
	 * _isUseFormBasedAuth and _isFormBasedAuth are separate fields, each with its own accessor
	 * pair, and are not kept in sync.
	 */
	private boolean _isUseFormBasedAuth;
	private boolean _isFormBasedAuth;
	private String _formBasedAuthConfigName;

	private boolean _testModeAuto;
	/**
	 * A primitive, so it reads 0 until set. No unit is enforced here.
	 */
	private int _testInterval;

	private int _testTimeout;
	private ConnectTestType _testType;
	/**
	 * Boxed Integer, so "no port" is null. By contrast, _testTimeout and _testInterval default to
	 * 0.
	 */
	private Integer _testTcpPort;
	private String _testHttpUrl;

	/**
	 * Primitive int. The class imposes no range, so negative values are stored as given.
	 */
	private int _cacheMax;
	
	private int _viewSeq;
	


	public long getSiteConfigOid() {
		return _siteConfigOid;
	}

	public void setSiteConfigOid(long siteConfigOid) {
		this._siteConfigOid = siteConfigOid;
	}

	public long getServerOid() {
		return _serverOid;
	}

	public void setServerOid(long serverOid) {
		this._serverOid = serverOid;
	}
	
	public boolean isUserEditable() {
		return _isUserEditable;
	}

	/**
	 * The parameter has the same name as the field. The this. qualifier is what makes the
	 * assignment reach the field, not just the parameter.
	 */
	public void setUserEditable(boolean _isUserEditable) {
		this._isUserEditable = _isUserEditable;
	}
	
	public boolean isUserDisableable() {
		return _isUserDisableable;
	}

	public void setUserDisableable(boolean _isUserDisableable) {
		this._isUserDisableable = _isUserDisableable;
	}

	public boolean isUserSyncable() {
		return _isUserSyncable;
	}

	public void setUserSyncable(boolean _isUserSyncable) {
		this._isUserSyncable = _isUserSyncable;
	}
	

	public void setUserCanEditLocation(boolean _isUserCanEditLocation) {
		this._isUserCanEditLocation = _isUserCanEditLocation;
	}

	public boolean isUserCanEditLocation() {
		return _isUserCanEditLocation;
	}

	public void setUserCanEditCacheDetails(boolean _isUserCanEditCacheDetails) {
		this._isUserCanEditCacheDetails = _isUserCanEditCacheDetails;
	}

	public boolean isUserCanEditCacheDetails() {
		return _isUserCanEditCacheDetails;
	}

	public void setUserCanPurgeCache(boolean _isUserCanPurgeCache) {
		this._isUserCanPurgeCache = _isUserCanPurgeCache;
	}

	public boolean isUserCanPurgeCache() {
		return _isUserCanPurgeCache;
	}

	public void setUserCanEditSyncSchedule(boolean _isUserCanEditSyncSchedule) {
		this._isUserCanEditSyncSchedule = _isUserCanEditSyncSchedule;
	}

	public boolean isUserCanEditSyncSchedule() {
		return _isUserCanEditSyncSchedule;
	}

	public void setUserCanEditConnectivity(boolean _isUserCanEditConnectivity) {
		this._isUserCanEditConnectivity = _isUserCanEditConnectivity;
	}

	public boolean isUserCanEditConnectivity() {
		return _isUserCanEditConnectivity;
	}



	public boolean isEnabled() {
		return _enabled;
	}
	public void setEnabled(boolean enabled) {
		this._enabled = enabled;
	}
	
	public String getUrl() {
		return _url;
	}
	public String getName() {
		return _name;
	}
	public void setName(String name) {
		this._name = name;
	}

	public void setUrl(String url) {
		this._url = url;
	}

	public boolean isAccountTemplate() {
		return _isAccountTemplate;
	}

	public void setAccountTemplate(boolean isAccountTemplate) {
		this._isAccountTemplate = isAccountTemplate;
	}

	public boolean isUrlRegEx() {
		return _isUrlRegEx;
	}

	public void setUrlRegEx(boolean _isUrlRegEx) {
		this._isUrlRegEx = _isUrlRegEx;
	}

	public boolean isAutoBaseUrl() {
		return _isAutoBaseUrl;
	}

	public void setAutoBaseUrl(boolean isAutoBaseUrl) {
		this._isAutoBaseUrl = isAutoBaseUrl;
	}

	public String getAppTypeForce() {
		return _appTypeForce;
	}

	public void setAppTypeForce(String appTypeForce) {
		this._appTypeForce = appTypeForce;
	}

	public boolean isPwRequired() {
		return _isPwRequired;
	}

	public void setPwRequired(boolean isPwRequired) {
		this._isPwRequired = isPwRequired;
	}

	public boolean isIwaEnabled() {
		return _isIwaEnabled;
	}

	public void setIwaEnabled(boolean isIwaEnabled) {
		this._isIwaEnabled = isIwaEnabled;
	}

	public boolean isUseFormBasedAuth() {
		return _isUseFormBasedAuth;
	}

	public void setUseFormBasedAuth(boolean useFormBasedAuth) {
		this._isUseFormBasedAuth = useFormBasedAuth;
	}

	public boolean isFormBasedAuth() {
		return _isFormBasedAuth;
	}

	public void setFormBasedAuth(boolean isFormBasedAuth) {
		this._isFormBasedAuth = isFormBasedAuth;
	}

	public String getFormBasedAuthConfigName() {
		return _formBasedAuthConfigName;
	}

	public void setFormBasedAuthConfigName(String formBasedAuthConfigName) {
		this._formBasedAuthConfigName = formBasedAuthConfigName;
	}

	public boolean isTestModeAuto() {
		return _testModeAuto;
	}

	public void setTestModeAuto(boolean testModeAuto) {
		this._testModeAuto = testModeAuto;
	}

	public int getTestInterval() {
		return _testInterval;
	}

	public void setTestInterval(int testInterval) {
		this._testInterval = testInterval;
	}

	public int getTestTimeout() {
		return _testTimeout;
	}

	public void setTestTimeout(int testTimeout) {
		this._testTimeout = testTimeout;
	}

	public ConnectTestType getTestType() {
		return _testType;
	}

	/**
	 * Null is accepted and printed as "null" by toString.
	 */
	public void setTestType(ConnectTestType _testType) {
		this._testType = _testType;
	}

	public Integer getTestTcpPort() {
		return _testTcpPort;
	}

	public void setTestTcpPort(Integer testTcpPort) {
		this._testTcpPort = testTcpPort;
	}

	public String getTestHttpUrl() {
		return _testHttpUrl;
	}

	public void setTestHttpUrl(String testHttpUrl) {
		this._testHttpUrl = testHttpUrl;
	}

	public int getCacheMax() {
		return _cacheMax;
	}

	public void setCacheMax(int cacheMax) {
		this._cacheMax = cacheMax;
	}



	public List<String> getHostAliases() {
		return _hostAliases;
	}

	/**
	 * The list is stored as given. Passing null makes getHostAliases return null, and toString
	 * print "null".
	 */
	public void setHostAliases(List<String> hostAliases) {
		this._hostAliases = hostAliases;
	}

	public List<UrlExpiration> getExpirationPatterns() {
		return expirationPatterns;
	}

	public void setExpirationPatterns(List<UrlExpiration> expirationPatterns) {
		this.expirationPatterns = expirationPatterns;
	}

	public int getVersion() {
		return version;
	}

	/**
	 * Plain assignment. Nothing here increments or compares versions.
	 */
	public void setVersion(int version) {
		this.version = version;
	}
	public int getViewSeq() {
		return _viewSeq;
	}

	/**
	 * _viewSeq is just stored. Any ordering use of it happens in callers.
	 */
	public void setViewSeq(int viewSeq) {
		this._viewSeq = viewSeq;
	}
	

	
	/**
	 * Concatenates the fields into one "Account[name=value, ...]" line. Nulls appear as "null",
	 * and lists use their own toString, e.g. "[a, b]". The order differs from the declaration
	 * order: version and viewSeq come last.
	 */
	@Override
	public String toString() {
		return "Account["
			+ "_siteConfigOid=" + _siteConfigOid
			+ ", _serverOid=" + _serverOid
			+ ", _enabled=" + _enabled
			+ ", _url=" + _url
			+ ", _name=" + _name
			+ ", _isAccountTemplate=" + _isAccountTemplate
			+ ", _isUrlRegEx=" + _isUrlRegEx
			+ ", _isAutoBaseUrl=" + _isAutoBaseUrl
			+ ", _hostAliases=" + _hostAliases
			+ ", _appTypeForce=" + _appTypeForce
			+ ", _isUserEditable=" + _isUserEditable
			+ ", _isUserDisableable=" + _isUserDisableable
			+ ", _isUserSyncable=" + _isUserSyncable
			+ ", _isUserCanEditConnectivity=" + _isUserCanEditConnectivity
			+ ", _isUserCanEditSyncSchedule=" + _isUserCanEditSyncSchedule
			+ ", _isUserCanEditLocation=" + _isUserCanEditLocation
			+ ", _isUserCanEditCacheDetails=" + _isUserCanEditCacheDetails
			+ ", _isUserCanPurgeCache=" + _isUserCanPurgeCache
			+ ", _isPwRequired=" + _isPwRequired
			+ ", _isIwaEnabled=" + _isIwaEnabled
			+ ", _isUseFormBasedAuth=" + _isUseFormBasedAuth
			+ ", _isFormBasedAuth=" + _isFormBasedAuth
			+ ", _formBasedAuthConfigName=" + _formBasedAuthConfigName
			+ ", _isSyncEnabled="
			+ ", _testModeAuto=" + _testModeAuto
			+ ", _testInterval=" + _testInterval
			+ ", _testTimeout=" + _testTimeout
			+ ", _testType=" + _testType
			+ ", _testTcpPort=" + _testTcpPort
			+ ", _testHttpUrl=" + _testHttpUrl
			+ ", _cacheMax=" + _cacheMax
			+ ", expirationPatterns=" + expirationPatterns
			+ ", version=" + version
			+ ", viewSeq=" + _viewSeq
			+ "]";
	}
	

}
