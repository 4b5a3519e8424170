/*
 * Holds an integer level whose bits act as capability flags, tested with a bitwise AND; equality
 * and hashing depend on that level alone, and validation accepts every value.
 */
package com.velledex.common.config;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class DataWhitelistConfig implements MoboConfigBase
{
	private int optimizationLevel;

	public DataWhitelistConfig()
	{
		this.optimizationLevel = 7;
	}

	@Override
	public void validate() throws IllegalArgumentException
	{
	}

	public int getOptimizationLevel()
	{
		return optimizationLevel;
	}

	public void setOptimizationLevel(int optimizationLevel)
	{
		this.optimizationLevel = optimizationLevel;
	}

	/**
	 * True when any bit of the argument is also set in the level: with the default 7, bit 4 gives
	 * 4 & 7 = 4 and is enabled, while bit 8 gives 8 & 7 = 0 and is not.
	 */
	public boolean isCapabilityEnabled(int capabilityBit)
	{
		return (capabilityBit & optimizationLevel) > 0;
	}

	@Override
	public int hashCode()
	{
		return new HashCodeBuilder(17, 31).append(optimizationLevel).toHashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		if(!(obj instanceof DataWhitelistConfig))
			return false;

		if(obj == this)
			return true;

		DataWhitelistConfig sattings = (DataWhitelistConfig)obj;
		return sattings.optimizationLevel == this.optimizationLevel;
	}
}
