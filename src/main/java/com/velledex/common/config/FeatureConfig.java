/*
 * Holds four independent on/off switches named secure, optimize, bond and block. Every switch is
 * on unless the four-argument constructor or a setter turns it off. validate() checks nothing,
 * because any combination of flags is accepted.
 */
package com.velledex.common.config;

public class FeatureConfig implements MoboConfigBase
{
	private boolean secureEnabled = true;
	private boolean optimizeEnabled = true;
	private boolean bondEnabled = true;
	private boolean blockEnabled = true;
	
	/**
	 * Keeps the field defaults, so every feature starts enabled.
	 */
	public FeatureConfig() {
	}

	public FeatureConfig(boolean secureEnabled, boolean optimizeEnabled, boolean bondEnabled,
			boolean blockEnabled)
	{
		this.secureEnabled = secureEnabled;
		this.optimizeEnabled = optimizeEnabled;
		this.bondEnabled = bondEnabled;
		this.blockEnabled = blockEnabled;
	}



	public boolean isSecureEnabled()
	{
		return secureEnabled;
	}

	public void setSecureEnabled(boolean secureEnabled)
	{
		this.secureEnabled = secureEnabled;
	}

	public boolean isOptimizeEnabled()
	{
		return optimizeEnabled;
	}

	public void setOptimizeEnabled(boolean optimizeEnabled)
	{
		this.optimizeEnabled = optimizeEnabled;
	}

	public boolean isBondEnabled()
	{
		return bondEnabled;
	}

	public void setBondEnabled(boolean bondEnabled)
	{
		this.bondEnabled = bondEnabled;
	}

	public boolean isBlockEnabled()
	{
		return blockEnabled;
	}

	public void setBlockEnabled(boolean blockEnabled)
	{
		this.blockEnabled = blockEnabled;
	}

	/**
	 * Present only to satisfy the validate contract; it never throws.
	 */
	@Override
	public void validate() throws IllegalArgumentException
	{
		//nothing to validate
	}

}
