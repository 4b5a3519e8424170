/*
 * Mutable, serializable pairing of a URL pattern with an expiration mode, an expiration period and
 * an expiration time. Equality and hashing cover all four fields, and toString prints each of
 * them.
 */
package com.velledex.agent.messaging.model;

import java.io.Serializable;

public class UrlExpiration implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private String urlPattern;
	private ExpirationMode expirationMode;
	private ExpirationPeriod expirationPeriod;
	/**
	 * Boxed, so it can be null when no time is set. A null time equals only another null time.
	 */
	private Long expirationTime;
	

	public UrlExpiration() {}


	public String getUrlPattern() {
		return urlPattern;
	}
	

	public void setUrlPattern(String urlPattern) {
		this.urlPattern = urlPattern;
	}
	

	public ExpirationMode getExpirationMode() {
		return expirationMode;
	}
	

	public void setExpirationMode(ExpirationMode expirationMode) {
		this.expirationMode = expirationMode;
	}
	

	public ExpirationPeriod getExpirationPeriod() {
		return expirationPeriod;
	}
	

	public void setExpirationPeriod(ExpirationPeriod expirationPeriod) {
		this.expirationPeriod = expirationPeriod;
	}

	public Long getExpirationTime() {
		return expirationTime;
	}

	public void setExpirationTime(Long expirationTime) {
		this.expirationTime = expirationTime;
	}

	/**
	 * Uses the same four fields as equals. Since every field has a setter, changing one after the
	 * object is put in a hash-based set or map leaves it under its old hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((expirationMode == null) ? 0 : expirationMode.hashCode());
		result = prime * result + ((expirationPeriod == null) ? 0 : expirationPeriod.hashCode());
		result = prime * result + ((expirationTime == null) ? 0 : expirationTime.hashCode());
		result = prime * result + ((urlPattern == null) ? 0 : urlPattern.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		UrlExpiration other = (UrlExpiration) obj;
		// Mode and period are compared by reference. The boxed time and the pattern use equals, so
		// two distinct Long objects holding the same value still match.
		if (expirationMode != other.expirationMode)
			return false;
		if (expirationPeriod != other.expirationPeriod)
			return false;
		if (expirationTime == null) {
			if (other.expirationTime != null)
				return false;
		} else if (!expirationTime.equals(other.expirationTime))
			return false;
		if (urlPattern == null) {
			if (other.urlPattern != null)
				return false;
		} else if (!urlPattern.equals(other.urlPattern))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Null fields print as "null", so a partly filled object can still be logged.
		StringBuilder sb = new StringBuilder("UrlExpiration[");
		sb.append("urlPattern=");
		sb.append(urlPattern);
		sb.append(", expirationMode=");
		sb.append(expirationMode);
		sb.append(", expirationPeriod=");
		sb.append(expirationPeriod);
		sb.append(", expirationTime=");
		sb.append(expirationTime);
		sb.append("]");
		return sb.toString();
	}
	
	

	
}
