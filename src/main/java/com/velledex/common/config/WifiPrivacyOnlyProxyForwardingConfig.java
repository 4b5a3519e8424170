/*
 * Supplies a proxy forwarding config that maps each Region to a proxy hostname and adds two flags
 * for whether users may manage secured networks and server location. The no-argument constructor
 * fills the region map, while the copy constructor takes its state from the superclass copy and
 * then copies the source's hostname map and non-secure retry requests.
 */
package com.velledex.common.config;

import com.velledex.core.Region;

import java.util.HashMap;
import java.util.Map;

public class WifiPrivacyOnlyProxyForwardingConfig extends DataCompressionProxyForwardingAlternateConfig {
	private static final long serialVersionUID = -8381439626256861516L;
	private boolean allowManageNetworksToSecure = true;
	private boolean allowManageServerLocation = true;

	public WifiPrivacyOnlyProxyForwardingConfig() {
		setProxyMap();
	}

	/**
	 * Skips setProxyMap, so the copy's hostname map is the one read from the source config.
	 */
	public WifiPrivacyOnlyProxyForwardingConfig(WifiPrivacyOnlyProxyForwardingConfig config) {
		super(config);
		setProxyHostnameMapDirectly(config.getProxyHostnameMap());
		setNonSecureRetryRequests(config.getNonSecureRetryRequests());
	}

	public boolean isAllowManageNetworksToSecure() {
		return allowManageNetworksToSecure;
	}

	public void setAllowManageNetworksToSecure(boolean allowManageNetworksToSecure) {
		this.allowManageNetworksToSecure = allowManageNetworksToSecure;
	}

	public boolean isAllowManageServerLocation() {
		return allowManageServerLocation;
	}

	public void setAllowManageServerLocation(boolean allowManageServerLocation) {
		this.allowManageServerLocation = allowManageServerLocation;
	}

	/**
	 * Covers nine regions, AUTO included, and passes the map to setProxyHostnameMapDirectly.
	 */
	private void setProxyMap() {
		Map<Region, String> proxyMap = new HashMap<Region, String>();
		proxyMap.put(Region.AUTO, "wpp.proxy.example");
		proxyMap.put(Region.US_WEST, "wpp-usw.proxy.example");
		proxyMap.put(Region.US_EAST, "wpp-use.proxy.example");
		proxyMap.put(Region.EU, "wpp-eu.proxy.example");
		proxyMap.put(Region.ASIA_PACIFIC, "wpp-ap.proxy.example");
		proxyMap.put(Region.QA, "wpp-qa.proxy.example");
		proxyMap.put(Region.DEV, "wpp-dev.proxy.example");
		proxyMap.put(Region.US, "wpp-us.proxy.example");
		proxyMap.put(Region.CA_CENTRAL, "wpp-cac.proxy.example");
		setProxyHostnameMapDirectly(proxyMap);
	}
}
