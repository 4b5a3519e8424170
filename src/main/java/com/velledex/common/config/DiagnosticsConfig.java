/*
 * Two logging flags, both false by default, with no validation rules.
 */
package com.velledex.common.config;

import com.velledex.core.Diagnostics;

public class DiagnosticsConfig implements MoboConfigBase
{
	private boolean logInstalledPackages;
	private boolean logNetworkProperties;

	public boolean isLogInstalledPackages()
	{
		return logInstalledPackages;
	}

	public void setLogInstalledPackages(boolean logInstalledPackages)
	{
		this.logInstalledPackages = logInstalledPackages;
	}

	public boolean isLogNetworkProperties()
	{
		// Network-property logging is also reported as on whenever Diagnostics says debug is
		// enabled, even if the stored flag is false; the setter changes only the stored flag, so
		// it cannot turn this off while debug is on.
		return logNetworkProperties || Diagnostics.isDebugEnabled();
	}

	public void setLogNetworkProperties(boolean logNetworkProperties)
	{
		this.logNetworkProperties = logNetworkProperties;
	}

	@Override
	public void validate() throws IllegalArgumentException
	{
	}

	public DiagnosticsConfig()
	{
		this.logInstalledPackages = false;
		this.logNetworkProperties = false;
	}
}
