/*
 * Describes one DNS resolver: its protocol, server addresses or DoH endpoint, timeout, auth
 * settings and localized labels, plus an optional nested block-detection config. Setters for
 * protocol-specific fields check the current protocol first, so protocol must be set before
 * servers, server, URI or content type. The nested config turns CIDR strings into matchers,
 * gathers hostnames into a set, and reports whether a payload or HTTP exchange matches any of its
 * blocked-traffic response rules.
 */
package com.velledex.common.config;

import com.velledex.net.cidr.CidrMatcher;
import com.velledex.http.HttpRequest;
import com.velledex.http.HttpResponse;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DnsProtocolConfig implements MoboConfigBase
{
	public static final String CONTENT_TYPE = "application/dns-message";
	private String provider;
	private String protocol;
	private String server;
	private String[] servers4;
	private String[] servers6;
	private String uri;
	private String contentType;
	private int timeoutMillis;
	private AuthRequesterConfig auth;
	private String displayName;
	private String description;
	private BlockDetectionConfig blockDetection;

	public enum SupportedProtocols
	{
		IP("ip"),
		DOH("doh"),
		DOT("dot"),
		;

		private final String _name;

		SupportedProtocols(String protocol)
		{
			_name = protocol;
		}

		public final boolean matches(String protocol)
		{
			return _name.equalsIgnoreCase(protocol);
		}
	}

	public enum CustomProtocolTypes
	{
		DEV("dev"),
		QA("qa"),
		PROD("prod"),
		;

		private final String _name;

		CustomProtocolTypes(String protocol)
		{
			_name = protocol;
		}

		public final boolean matches(String protocol)
		{
			return _name.equalsIgnoreCase(protocol);
		}
	}

	public String getProvider()
	{
		return provider;
	}

	public void setProvider(String provider)
	{
		this.provider = provider;
	}

	public String getProtocol()
	{
		return protocol;
	}

	public void setProtocol(String protocol)
	{
		this.protocol = protocol;
	}

	public String[] getServers4()
	{
		return servers4;
	}

	public void setServers4(String[] servers)
	{
		// Accepts only a protocol exactly equal to IP in uppercase, since toString gives the
		// constant name and equals is case-sensitive.
		if(!protocol.equals(SupportedProtocols.IP.toString()))
		{
			throw new IllegalArgumentException("URI only applicable for DOH");
		}
		this.servers4 = servers;
	}

	public String[] getServers6()
	{
		return servers6;
	}

	public void setServers6(String[] servers)
	{
		if(!protocol.equals(SupportedProtocols.IP.toString()))
		{
			throw new IllegalArgumentException("URI only applicable for DOH");
		}
		this.servers6 = servers;
	}

	/**
	 * Scans the IPv4 list, then the IPv6 list, case-insensitively; the second scan is skipped once
	 * a match is found, and a null list counts as empty.
	 */
	public boolean hasServer(String server)
	{
		boolean contains = false;
		if(servers4 != null)
		{
			for(String s : servers4)
			{
				if(s.equalsIgnoreCase(server))
				{
					contains = true;
					break;
				}
			}
		}
		if(servers6 != null && !contains)
		{
			for(String s : servers6)
			{
				if(s.equalsIgnoreCase(server))
				{
					contains = true;
					break;
				}
			}
		}

		return contains;
	}

	public int getTimeoutMillis()
	{
		return timeoutMillis;
	}

	public void setTimeoutMillis(int timeout)
	{
		timeoutMillis = timeout;
	}

	public AuthRequesterConfig getAuth()
	{
		return auth;
	}

	public void setAuth(AuthRequesterConfig auth)
	{
		this.auth = auth;
	}

	public String getServer()
	{
		return server;
	}

	public void setServer(String server)

	{
		// matches ignores case, so doh and DOH both pass; with the constructor's default protocol
		// this succeeds until protocol is changed.
		if(!SupportedProtocols.DOH.matches(protocol))
			throw new IllegalArgumentException("URI only applicable for DOH");
		this.server = server;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)

	{
		if(!SupportedProtocols.DOH.matches(protocol))
			throw new IllegalArgumentException("URI only applicable for DOH");
		this.uri = uri;
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType) throws IllegalArgumentException
	{
		if(!SupportedProtocols.DOH.matches(protocol))
			throw new IllegalArgumentException("Content-Type only applicable for DOH");
		this.contentType = contentType;
	}

	public DnsProtocolConfig()
	{

		this.provider = "";
		// Defaults to the DOH constant's name, which lets the DoH-only setters succeed on a fresh
		// object.
		this.protocol = SupportedProtocols.DOH.toString();
		this.contentType = CONTENT_TYPE;
		this.timeoutMillis = 30000;
		this.auth = new AuthRequesterConfig();

	}

	public String getDisplayName()
	{
		// The stored value is passed through LocalizedTextConfig.get on each read rather than
		// returned directly; getDescription does the same.
		return LocalizedTextConfig.get(displayName);
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	public String getDescription()
	{
		return LocalizedTextConfig.get(description);
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public BlockDetectionConfig getBlockDetection()
	{
		return blockDetection;
	}

	public void setBlockDetection(BlockDetectionConfig blockDetection)
	{
		this.blockDetection = blockDetection;
	}

	@Override
	public void validate() throws IllegalArgumentException
	{
		if(blockDetection != null)
		{
			blockDetection.validate();
		}
	}

	/**
	 * Rules for recognising blocked DNS traffic: HTTPS payload checks and HTTP exchange checks
	 * each run through a list of response configs and stop at the first match, server CIDR strings
	 * become matchers, and statsource hostnames are kept in a set for lookup.
	 */
	public static class BlockDetectionConfig implements MoboConfigBase
	{
		private String[] hostnamesForStatsource;
		private List<CidrMatcher> serverCidrSubnets;
		private String[] serverCidrs;
		private BlockedTrafficResponseConfig[] http;
		private BlockedTrafficResponseConfig[] https;
		private int minNotificationInterval;
		private String notifTitle;
		private String notifText;
		private Set<String> hostnamesForStatsourceSet;

		public BlockDetectionConfig()
		{
			minNotificationInterval = 30000;
			// Title and text default to the names of LocalizedTextConfig string constants.
			notifTitle = LocalizedTextConfig.CustomizableStrings.notifBlockedTitle.name();
			notifText = LocalizedTextConfig.CustomizableStrings.notifBlockedText.name();
			hostnamesForStatsourceSet = new HashSet<>();
		}

		@Override
		public void validate() throws IllegalArgumentException
		{
			// Rebuilds the matchers from serverCidrs so they exist even if setServerCidrs never
			// ran.
			setServerCidrSubnets();

			if(this.http != null)
			{
				for(BlockedTrafficResponseConfig cfg : http)
				{
					cfg.validate();
				}
			}
			if(this.https != null)
			{
				for(BlockedTrafficResponseConfig cfg : https)
				{
					cfg.validate();
				}
			}
			// Adds to the existing set rather than replacing it, so names given through
			// setHostnamesForStatsource remain and repeated validation adds no duplicates.
			if(hostnamesForStatsource != null)
				hostnamesForStatsourceSet.addAll(Arrays.asList(hostnamesForStatsource));
		}

		/**
		 * False when there are no HTTPS rules; otherwise true as soon as one rule reports the
		 * payload as blocked.
		 */
		public boolean isBlocked(ByteBuffer payload, int length, boolean wifiIp)
		{
			if(this.https == null)
				return false;

			for(BlockedTrafficResponseConfig config : this.https)
			{
				if(config.isBlocked(payload, length, wifiIp))
					return true;
			}

			return false;
		}

		/**
		 * The same first-match scan over the HTTP rules; the wifiIp array is handed unchanged to
		 * each rule.
		 */
		public boolean isBlocked(HttpResponse response, HttpRequest request, boolean[] wifiIp)
		{
			if(this.http == null)
				return false;

			for(BlockedTrafficResponseConfig config : this.http)
			{
				if(config.isBlocked(response, request, wifiIp))
					return true;
			}

			return false;
		}

		public String[] getServerCidrs()
		{
			return serverCidrs;
		}

		public void setServerCidrs(String[] serverCidrs)
		{
			this.serverCidrs = serverCidrs;
			setServerCidrSubnets();
		}

		public BlockedTrafficResponseConfig[] getHttp()
		{
			return http;
		}

		public void setHttp(BlockedTrafficResponseConfig[] http)
		{
			this.http = http;
		}

		public BlockedTrafficResponseConfig[] getHttps()
		{
			return https;
		}

		public void setHttps(BlockedTrafficResponseConfig[] https)
		{
			this.https = https;
		}

		public String getNotifTitle()
		{
			return notifTitle;
		}

		public void setNotifTitle(String notifTitle)
		{
			this.notifTitle = notifTitle;
		}

		public String getNotifText()
		{
			return notifText;
		}

		public void setNotifText(String notifText)
		{
			this.notifText = notifText;
		}

		public int getMinNotificationInterval()
		{
			return minNotificationInterval;
		}

		public void setMinNotificationInterval(int minNotificationInterval)
		{
			this.minNotificationInterval = minNotificationInterval;
		}

		public boolean isServerCidrAddress(String addr)
		{
			boolean result = false;
			// False before any matchers are built; a matcher that throws IllegalArgumentException
			// for this address is skipped and the scan moves on to the next subnet.
			if(this.serverCidrSubnets != null)
			{
				for(CidrMatcher subnet : this.serverCidrSubnets)
				{
					try
					{
						if(subnet.matches(addr))
						{
							result = true;
							break;
						}
					}
					catch(IllegalArgumentException e)
					{

					}
				}
			}

			return result;
		}

		private void setServerCidrSubnets()
		{
			if(this.serverCidrs != null)
			{
				// A fresh list replaces the old one on each call, and entries whose CidrMatcher
				// constructor throws IllegalArgumentException are dropped; a null serverCidrs
				// leaves the previous list in place.
				this.serverCidrSubnets = new ArrayList<>();
				for(String cidr : this.serverCidrs)
				{
					try
					{
						CidrMatcher subnet = new CidrMatcher(cidr);
						this.serverCidrSubnets.add(subnet);
					}
					catch(IllegalArgumentException e)
					{

					}
				}
			}
		}

		public boolean isHostnameForStatsource(String addr)
		{
			// Exact, case-sensitive set lookup; the set is filled by validate and by
			// setHostnamesForStatsource.
			return hostnamesForStatsourceSet.contains(addr);
		}

		public String[] getHostnamesForStatsource()
		{
			return hostnamesForStatsource;
		}

		public void setHostnamesForStatsource(String[] hostnamesForStatsource)
		{
			// Only the lookup set is rebuilt from the given names; getHostnamesForStatsource reads
			// the separate array field, and a null argument throws NullPointerException.
			this.hostnamesForStatsourceSet = new HashSet<>(Arrays.asList(hostnamesForStatsource));
		}
	}
}
