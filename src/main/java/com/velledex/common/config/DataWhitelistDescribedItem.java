/*
 * A name and description pair that validation requires to be both non-null, with equality and hash
 * code built from the two fields together.
 */
package com.velledex.common.config;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class DataWhitelistDescribedItem implements MoboConfigBase
{
	private String name;
	private String description;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	@Override
	public void validate() throws IllegalArgumentException
	{
		// Name is checked before description, so an item missing both reports only the missing
		// name.
		if(name == null)
			throw new IllegalArgumentException("Name must be specified");
		
		if(description == null)
			throw new IllegalArgumentException("Description must be specified");
	}
	
	@Override
	public int hashCode()
	{
		return new HashCodeBuilder(17, 31).append(name).append(description).toHashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		if(!(obj instanceof DataWhitelistDescribedItem))
			return false;

		if(obj == this)
			return true;

		DataWhitelistDescribedItem item = (DataWhitelistDescribedItem)obj;
		// EqualsBuilder compares the strings with equals and treats two nulls as equal, so
		// unvalidated items with null fields can still match each other.
		return new EqualsBuilder().append(name, item.name).append(description, item.description).isEquals();
	}
}
