package com.velledex.net;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Contains the compiled pattern for url matching.
 */
public class UrlPattern {
	/**
	 * Groups: 2 is the protocol, 3 the host, 5 the port; protocol and port are optional, so a bare
	 * host matches with those groups null.
	 */
	private static final Pattern URL_PATTERN =
		Pattern.compile("((.*)://)?([^/:]*)(:([\\d*]*))?");
	
	/**
	 * Turns a wildcard string into a case-insensitive regex: dots become literal and each '*'
	 * becomes ".*", so "*.example.com" matches "a.example.com". Null in gives null out.
	 */
	private static Pattern wildcardToPattern(String valueString) {
		if (valueString == null) {
			return null;
		}
		
		String pattern = valueString.replaceAll("\\.", "\\\\.")
			.replaceAll("\\*", "\\.\\*");
		return Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
	}

	/**
	 * With no port in the pattern, the port is taken from the URL's explicit or default port; a
	 * protocol the URL class rejects yields null, or (80|443) when the protocol is "*".
	 */
	private static Pattern buildPortPattern(String url, String protocol, String portString) {
		if (portString == null || portString.isEmpty()) {
			try {
				URL u = new URL(url);
				int port = u.getPort() == -1 ? u.getDefaultPort() : u.getPort();
				portString = Integer.valueOf(port).toString();
			} catch (MalformedURLException e) {
				if (protocol != null && protocol.equals("*")) {
					portString = "(80|443)";  // it's pretty much safe to assume port 80 or port 443
				}
				else {
					portString = null;  // leave null because we don't know what port we want
				}
			}
		}
		return wildcardToPattern(portString);
	}

	final Pattern protocol;
	final Pattern host;
	final Pattern port;
	/**
	 * A null protocol or port field means that part is not checked; host is only null if the
	 * pattern string was null.
	 */
	public UrlPattern(String patternString) {
		// Note that patternString may only be a hostname, without protocol prefix and/or port...
		Matcher wm = URL_PATTERN.matcher(patternString);
		Pattern protocol;
		Pattern host;
		Pattern port;
		if (!wm.matches()) {
			protocol = null; // means that anything is permitted, but only to the matching host/port
			host = wildcardToPattern(patternString);  // patternString is actually just the host name
			port = null;
		} else {
			assert(wm.groupCount() == 5);
			
			// group 2 is protocol
			// group 3 is host
			// group 5 is port

			protocol = wildcardToPattern(wm.group(2));
			host = wildcardToPattern(wm.group(3));
			port = buildPortPattern(patternString, wm.group(2), wm.group(5));
		}
		this.protocol = protocol;
		this.host = host;
		this.port = port;
	}
	
	public static boolean isValidPattern(String patternString) {
		// Note that patternString may only be a hostname, without protocol prefix and/or port...
		Matcher wm = URL_PATTERN.matcher(patternString);
		boolean result;
		if (!wm.matches()) {
			// then patternString is just a hostname
			result = isValidHost(patternString);
		} else {
			assert(wm.groupCount() == 5);
			
			// group 2 is protocol
			// group 3 is host
			// group 5 is port
			String group2 = wm.group(2);
			String host = wm.group(3);
			String port = wm.group(5);
			result = isValidHost(host);
		}
		return result;
	}

	/**
	 * Allows only letters, digits, '_', '.', '-' and '*', and rejects a leading or trailing '.' or
	 * '-'.
	 */
	private static boolean isValidHost(String host) {
		if (host.matches(".*[^_0-9a-zA-Z\\.\\-\\*].*")) {
			return false;  // can't have odd characters
		}
		if (host.matches("[\\.\\-]+.*") || host.matches(".*[\\.\\-]+")) {
			return false;  // can't have runs of . or - at the beginning or end, because those would be empty parts between .'s
		}
		return true;
	}
}
