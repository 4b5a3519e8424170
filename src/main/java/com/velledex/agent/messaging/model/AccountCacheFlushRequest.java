/*
 * Plain holder pairing an account's server identifier with the list of cached URLs to flush.
 * Unlike its Serializable neighbours, it does not implement Serializable.
 */
package com.velledex.agent.messaging.model;

import java.util.List;

/**
 * Request to flush cached URLs of an account.
 *
 */
public class AccountCacheFlushRequest {
	
	private long accountServerOid;
	private List<CacheFlushUrl> cacheUrls;
	
	public long getAccountServerOid() {
		return accountServerOid;
	}

	public void setAccountServerOid(long accountServerOid) {
		this.accountServerOid = accountServerOid;
	}

	public List<CacheFlushUrl> getCacheUrls() {
		return cacheUrls;
	}
	
	/**
	 * Stored by reference. Null and empty lists are both accepted.
	 */
	public void setCacheUrls(List<CacheFlushUrl> cacheUrls) {
		this.cacheUrls = cacheUrls;
	}
}
