/*
 * Holds five outside links (online documentation, website, FAQ, privacy policy and terms) with
 * getters and setters. Four have built-in defaults, while onlineDocumentation starts null.
 * validate() checks only that each value parses as a java.net.URL.
 */
package com.velledex.common.config;

import java.net.MalformedURLException;
import java.net.URL;

public class ExternalLinks implements MoboConfigBase
{

	private String onlineDocumentation;
	private String website = "http://www.vendor.example";
	private String faqs = "http://www.vendor.example/android-faqs/";
	private String privacyPolicy = "http://www.vendor.example/app-privacy-policy/";
	private String termsAndConditions = "http://www.vendor.example/app-terms-service";

	public String getOnlineDocumentation()
	{
		return onlineDocumentation;
	}

	public void setOnlineDocumentation(String onlineDocumentation)
	{
		this.onlineDocumentation = onlineDocumentation;
	}

	public String getWebsite()
	{
		return website;
	}

	public void setWebsite(String website)
	{
		this.website = website;
	}

	public String getFaqs()
	{
		return faqs;
	}

	public void setFaqs(String faqs)
	{
		this.faqs = faqs;
	}

	public String getPrivacyPolicy()
	{
		return privacyPolicy;
	}

	public void setPrivacyPolicy(String privacyPolicy)
	{
		this.privacyPolicy = privacyPolicy;
	}

	public String getTermsAndConditions()
	{
		return termsAndConditions;
	}

	public void setTermsAndConditions(String termsAndConditions)
	{
		this.termsAndConditions = termsAndConditions;
	}

	@Override
	public void validate() throws IllegalArgumentException
	{
		try
		{
			// Parses the five values in order and stops at the first MalformedURLException. That
			// exception is rethrown as an IllegalArgumentException with the parse error attached
			// as its cause. Nothing here checks that a link can be reached.
			new URL(this.website);
			new URL(this.faqs);
			new URL(this.privacyPolicy);
			new URL(this.termsAndConditions);
			new URL(this.onlineDocumentation);
		} catch (MalformedURLException e)
		{
			throw new IllegalArgumentException("website must be a valid URL: " + this.website, e);
		}
	}

}
