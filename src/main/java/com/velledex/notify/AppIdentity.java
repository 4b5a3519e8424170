/*
 * Holds a validated package name, application name and domain, rejecting any null or empty
 * argument with IllegalArgumentException before a field is set.
 */
package com.velledex.notify;

import com.velledex.common.domain.DomainUtils;

public final class AppIdentity
{
	public final String packageName;
	final String appName;
	public final String domain;

	public AppIdentity(String packageName, String askName, String domain)
			throws IllegalArgumentException
	{
		if (packageName == null || packageName.isEmpty() || askName == null
				|| askName.isEmpty() || domain == null || domain.isEmpty())
		{
			throw new IllegalArgumentException("Invalid arguments: packageName="
					+ packageName + " appName=" + askName + " domain=" + domain);
		}
		this.packageName = packageName;
		this.appName = askName;
		// Only the domain is normalized; the package name and the askName value are stored as
		// given.
		this.domain = DomainUtils.normalizeDomain(domain);
	}

	@Override
	public String toString()
	{
		return "packageName=" + packageName + " appName=" + appName
				+ " Domain=" + domain;
	}
};
