/*
 * Keeps a list of described items whose names are used as regular expressions, compiled into a
 * lock-guarded pattern list each time the items are set or validated. A lookup takes a domain
 * name, or the request's Host header when the name is null, and succeeds if any compiled pattern
 * matches the whole string. Validation runs each item's own checks before recompiling, while
 * setDomains recompiles without those checks.
 */
package com.velledex.common.config;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import com.velledex.http.HttpHeaders;
import com.velledex.http.HttpRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class DataWhitelistDomainConfig extends DataWhitelistConfig
{
	private DataWhitelistDescribedItem[] domains;
	/**
	 * Guards domainPatterns, so a lookup does not iterate the list while initializePatterns is
	 * replacing its contents.
	 */
	private final Object domainsLock;
	private final List<Pattern> domainPatterns;

	public DataWhitelistDomainConfig()
	{
		this.domains = new DataWhitelistDescribedItem[0];
		this.domainsLock = new Object();
		this.domainPatterns = new ArrayList<>();
	}

	public DataWhitelistDescribedItem[] getDomains()
	{
		return domains;
	}

	public void setDomains(DataWhitelistDescribedItem[] domains)
	{
		this.domains = domains;
		initializePatterns();
	}

	public List<String> getDescriptions()
	{
		List<String> descriptions = new ArrayList<>();
		if(this.domains != null)
		{
			for(DataWhitelistDescribedItem item : this.domains)
			{
				descriptions.add(item.getDescription());
			}
		}

		return descriptions;
	}

	@Override
	public void validate() throws IllegalArgumentException
	{
		super.validate();

		if(this.domains != null)
		{
			for(DataWhitelistDescribedItem domain : this.domains)
			{
				domain.validate();
			}
		}

		initializePatterns();
	}

	private void initializePatterns()
	{
		// Patterns are compiled into a local list outside the lock, so the lock is held only for
		// the clear-and-copy; a name that is not a valid regex is dropped silently, and a null
		// array yields an empty pattern list.
		List<Pattern> patterns = new ArrayList<>();
		if(this.domains != null)
		{
			for(DataWhitelistDescribedItem domain : this.domains)
			{
				try
				{
					patterns.add(Pattern.compile(domain.getName()));
				}
				catch(PatternSyntaxException pex)
				{
				}
			}
		}

		synchronized(this.domainsLock)
		{
			this.domainPatterns.clear();
			this.domainPatterns.addAll(patterns);
		}
	}

	public boolean isWhitelistedDomain(String name, HttpRequest request)
	{
		String domain = name;
		// Fall back to the request's Host header when no name is given
		if(domain == null && request != null && request.getHeaders() != null)
			domain = request.getHeaders().getFirst(HttpHeaders.HeaderName.HOST);

		if(domain != null)
		{
			synchronized(this.domainsLock)
			{
				for(Pattern pattern : this.domainPatterns)
				{
					Matcher m = pattern.matcher(domain);
					// matches() requires the entire domain to fit the pattern, so a pattern of
					// example\.com does not accept sub.example.com.
					if(m.matches())
						return true;
				}
			}
		}

		return false;
	}

	@Override
	public int hashCode()
	{
		return new HashCodeBuilder(17, 31).appendSuper(super.hashCode()).append(this.domains).toHashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		if(!(obj instanceof DataWhitelistDomainConfig))
			return false;

		if(obj == this)
			return true;

		DataWhitelistDomainConfig domainConfiguration = (DataWhitelistDomainConfig)obj;
		return new EqualsBuilder().appendSuper(super.equals(obj)).append(domains, domainConfiguration.domains).isEquals();
	}
}
