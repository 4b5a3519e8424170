/*
 * Chooses between two maps of per-protocol DNS settings, explicit and custom, according to a
 * method string, and exposes the selected map and its entries. Both maps are created once in the
 * constructor and refilled in place by their setters. Validation checks that the default entry key
 * exists in the map for the current method, that enabled implies available, and then validates
 * every entry of both maps.
 */
package com.velledex.common.config;

import com.velledex.core.TextUtils2;
import com.velledex.q.error.WrappedException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DnsConfig implements MoboConfigBase
{
	public enum DnsMethods
	{
		EXPLICIT("explicit"),
		CUSTOM("custom"),
		;

		private final String _name;

		DnsMethods(String name)
		{
			_name = name;
		}

		public final boolean matches(String protocol)
		{
			return _name.equalsIgnoreCase(protocol);
		}
	}

	private boolean enabled;
	private boolean available;
	private String defaultEntry;
	private String method;
	private Map<String, DnsProtocolConfig> explicit;
	private Map<String, DnsProtocolConfig> custom;

	/**
	 * Looks up the key in whichever map the method selects; a missing key gives null, and an
	 * unrecognised method, including the initial empty string, throws from getEnabledConfigs.
	 */
	public DnsProtocolConfig getEnabledConfig(String dnsConfig)
	{
		return getEnabledConfigs().get(dnsConfig);
	}

	public Map<String, DnsProtocolConfig> getEnabledConfigs()
	{
		if(method.equalsIgnoreCase(DnsMethods.EXPLICIT.name()))
			return explicit;

		if(method.equalsIgnoreCase(DnsMethods.CUSTOM.name()))
			return custom;

		throw new IllegalArgumentException("Unknown DNS method: " + method);
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		boolean found = false;
		// The argument is compared case-sensitively with each constant's name, so only the exact
		// uppercase forms EXPLICIT and CUSTOM are accepted; a null argument throws
		// NullPointerException here.
		for(DnsMethods value : DnsMethods.values())
		{
			if(method.equals(value.toString()))
			{
				found = true;
				break;
			}
		}
		if(!found)
			throw new IllegalArgumentException("Unknown DNS method: " + method);

		this.method = method;
	}

	public DnsProtocolConfig getExplicitConfig(int num)
	{
		DnsProtocolConfig cfg = null;

		// Keys are copied in the HashMap's iteration order, which is not insertion order, so the
		// index picks a position in that order; an index outside 0 to size-1 throws
		// ArrayIndexOutOfBoundsException.
		String[] keys = this.explicit.keySet().toArray(new String[this.explicit.size()]);
		cfg = this.explicit.get(keys[num]);
		return cfg;
	}

	public Map<String, DnsProtocolConfig> getExplicit()
	{
		return this.explicit;
	}

	public Collection<DnsProtocolConfig> getExplicitConfigs()
	{
		return this.explicit.values();
	}

	public void setExplicit(Map<String, DnsProtocolConfig> explicit)
	{
		// The map object itself is kept and only its contents replaced, so references returned
		// earlier by getExplicit see the new entries.
		this.explicit.clear();
		this.explicit.putAll(explicit);
	}

	public DnsProtocolConfig getCustom(String custom) throws WrappedException
	{
		// Keys are scanned with a case-insensitive comparison, so a request for Prod finds an
		// entry stored as prod.
		for(String key : this.custom.keySet())
		{
			if(key.equalsIgnoreCase(custom))
			{
				return this.custom.get(key);
			}
		}
		throw new WrappedException("No config for " + custom);
	}

	public Collection<DnsProtocolConfig> getCustomConfigs()
	{
		return this.custom.values();
	}

	public Map<String, DnsProtocolConfig> getCustom()
	{
		return this.custom;
	}

	public void setCustom(Map<String, DnsProtocolConfig> map)
	{
		this.custom.clear();
		this.custom.putAll(map);
	}

	public String getDefaultEntry()
	{
		return this.defaultEntry;
	}

	public void setDefaultEntry(String defaultEntry)
	{
		this.defaultEntry = defaultEntry;
	}

	public boolean isEnabled()
	{
		return this.enabled;
	}

	public void setEnabled(boolean b)
	{
		this.enabled = b;
	}

	public boolean isAvailable()
	{
		return this.available;
	}

	public void setAvailable(boolean b)
	{
		this.available = b;
	}

	public DnsProtocolConfig.BlockDetectionConfig getBlockConfigOrNull(String protocol)
	{
		// Gives null when DNS is disabled or the selected entry has no block detection; an enabled
		// config with no entry for the protocol throws NullPointerException.
		if(isEnabled())
			return (getEnabledConfig(protocol).getBlockDetection() != null) ? getEnabledConfig(protocol).getBlockDetection() : null;
		else
			return null;
	}

	public DnsConfig()
	{
		this.enabled = false;
		this.available = false;
		this.method = "";
		this.defaultEntry = "0";
		this.explicit = new HashMap<>();
		this.custom = new HashMap<>();

	}

	@Override
	public void validate() throws IllegalArgumentException
	{
		if(TextUtils2.isNotEmpty(method))
		{
			if(DnsMethods.EXPLICIT.matches(method) && !explicit.containsKey(defaultEntry))
			{
				throw new IllegalStateException(defaultEntry + " doesn't exist for " + method);
			}
			else if(DnsMethods.CUSTOM.matches(method) && !custom.containsKey(defaultEntry))
			{
				throw new IllegalStateException(defaultEntry + " doesn't exist for " + method);
			}
		}

		if(enabled && !available)
		{
			throw new IllegalStateException("DnsConfig cannot be enabled and not available");
		}

		if(explicit != null)
		{
			for(DnsProtocolConfig cfg : explicit.values())
			{
				cfg.validate();
			}
		}
		if(custom != null)
		{
			for(DnsProtocolConfig cfg : custom.values())
			{
				cfg.validate();
			}
		}
	}
}
