/*
 * Pairs a package name with a domain, throwing IllegalArgumentException when either is null or
 * empty, and keeps the domain in DomainUtils normalized form.
 */
package com.velledex.notify;

import com.velledex.common.domain.DomainUtils;

public final class PackageDomain
{
	public final String packageName;
	public final String domain;

	public PackageDomain(String packageName, String domain)
			throws IllegalArgumentException
	{
		if (packageName == null || packageName.isEmpty() || domain == null
				|| domain.isEmpty())
		{
			throw new IllegalArgumentException("Invalid arguments: packageName="
					+ packageName + " domain=" + domain);
		}
		this.packageName = packageName;
		// The empty check applies to the raw domain, before normalization.
		this.domain = DomainUtils.normalizeDomain(domain);
	}

	@Override
	public String toString()
	{
		return "packageName=" + packageName + " Domain=" + domain;
	}
};
