package com.velledex.net;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.regex.Pattern;

import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;

import org.slf4j.Logger;

/**
 * Utilities for working with URLs, particularly in the web browser.
 */
public final class UrlUtil {

	/**
	 * Returns the URL of the enclosing directory: for "/a/b/c" or "/a/b/c/" the file part becomes
	 * "/a/b/". Throws WrappedException when no slash is found, such as for an empty path.
	 */
	public static URL parentUrl(URL url) throws MalformedURLException, WrappedException {
		String target = url.getFile();
		
		String parentPart = null;
        if (target.length() > 0)
        {
            // start one character left of end of string
            int parentStart = target.length() - 1;
            // if ends in slash, skip it (it will be the last slash on the parent path
            if (target.charAt(parentStart) == '/')
            {
                parentStart--;
            }
            // Search for start of child path
            if (parentStart >= 0)
            {
                // lastIndexOf with a negative start returns -1, which the next check treats as no
                // parent.
                parentStart = target.lastIndexOf('/', parentStart);
            }
            // Take on child sub-path
            if (parentStart >= 0 && parentStart < target.length())
            {
                parentPart = target.substring(0, parentStart + 1);
            }
        }
        if (parentPart == null)
        {
        	throw new WrappedException("No parent found: " + url);
        }
        // Resolve relative to base using remaining path
        return new URL(url, parentPart);
	}

	public static String getFile2(String url) {
		String filename;
		try {
			URL u = new URL(url);
			filename = u.getFile();
		} catch (MalformedURLException e1) {
			// This can happen for some non-standard URLs, like javascript with spaces
			filename = url;
		}
		return filename;
	}
	
    public static String resolveUrl(String baseUrl, String target)
            throws MalformedURLException {
        return new URL(new URL(baseUrl), target).toString();
    }
    
    /**
	 * Checks if the host of a URL string ends with the domain suffix of another URL.
     * @param urlStr A URL (well formed?).
     * @param baseStr Another URL to compare to urlStr.
	 * @return true if the host of urlStr ends with the domain suffix of baseStr
     */
	public static boolean matchesUrl(String urlStr, String baseStr) {
		try {
			URL url = new URL(urlStr);
			return matchesUrlString(url, baseStr);
		}
		catch (MalformedURLException e) {
			return false;
		}
	}    
	
	/**
	 * Checks if the host of a URL ends with the domain suffix of another URL.
	 * @return true if the host of url ends with the domain suffix of prefixUrl
	 */
	public static boolean matchesUrlString(URL url, String prefixUrl) {
		boolean result;
		try {
			result = matchesDomain(url, new URL(prefixUrl));
		} catch (MalformedURLException e) {
			result = false;
		}
		return result;
	}
	

	public static boolean matchesDomain(URL url, URL prefixUrl) {
		String prefixDomain = getDomainSuffix(prefixUrl.getHost());
		String host = url.getHost();
		// Matches the suffix itself or any subdomain of it; the dot prevents "badexample.com" from
		// matching "example.com".
		boolean result = host.equals(prefixDomain) || host.endsWith("." + prefixDomain);
        return result;
	}
	
	public static Pattern EMAIL_PATTERN;

	/**
	 * The pattern is compiled lazily; synchronization keeps two threads from compiling it at the
	 * same moment.
	 */
	public static synchronized boolean isValidEmail(String s) {
        if(EMAIL_PATTERN ==null)
                EMAIL_PATTERN = Pattern.compile("^[\\w!#$%&\u00e2\u20ac\u2122*+/=?`{|}~^-]+(?:\\.[\\w!#$%&\u00e2\u20ac\u2122*+/=?`{|}~^-]+)*@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,6}$");
        return EMAIL_PATTERN.matcher(s.trim()).matches();
	}
	

	/**
	 * Checks if url1 matches url2, taking into account prefix aliases, port aliases, etc. 
	 * @param url1 A URL (well formed?).
	 * @param aliasPrefixes A list of aliases (or null).
	 * @param url2 Another URL to compare to url1.
	 * @return true if the two urls match, or false if no match or a badly formed URL.
	 */
	public static boolean urlsMatch(String url1, List<UrlPattern> aliasPrefixes, String url2) {
		return urlsMatchWithOptions(url1, aliasPrefixes, url2, true);
	}
	
	/**
	 * Compares protocol (or alias), host and port, then the file part including any query. The
	 * about: case skips parsing because those URLs have no host. On a parse failure it falls back
	 * to a plain case-insensitive string compare.
	 */
	public static boolean urlsMatchWithOptions(String url1, List<UrlPattern> aliasPrefixes, String url2, boolean ignoreCase) {
		// allow either one of the URLs to have a trailing slash or to not have one.
		try {
			// don't try to parse about URLs
			if (url1.startsWith("about:") || url2.startsWith("about:")) {
				return url1.equals(url2);
			}

			url1 = stripTrailingSlash(url1);
			url2 = stripTrailingSlash(url2);
			URL url1x = new URL(url1);
			URL url2x = new URL(url2);
			
			// Look for matching protocols (accounting for aliases)
			if (!protocolMatches(url1x, aliasPrefixes, url2x)) {
				return false;  // different host or protocol
			}

			// Now look for exact matching of the appropriate case, accounting for prefixes and port
			int port2 = (url2x.getPort() == -1) ? url2x.getDefaultPort() : url2x.getPort();
			if (!urlHostPortMatches(url1x, aliasPrefixes, url2x.getHost(), Integer.valueOf(port2))) {
				return false;
			}
			
			String u1Path = url1x.getFile();
			String u2Path = url2x.getFile();
			
			// With the length set to the longer of the two, paths of different length never match,
			// so this is a full comparison that can ignore case.
			return u1Path.regionMatches(ignoreCase, 0, u2Path, 0, Math.max(u1Path.length(), u2Path.length()));
		} catch (MalformedURLException e) {
			LOG.warn("Error parsing URL(s), using simple compare: url1=" + url1 + " url2=" + url2);
			return url1.equalsIgnoreCase(url2);
		}
	}

	public static boolean hostMatchesUrl(String url1, List<UrlPattern> aliasPrefixes, String url2) {
		return hostMatchesUrlWithOptions(url1, aliasPrefixes, url2, false);
	}
	
	/**
	 * When ignoreProtocol is set, port2 stays null, which makes urlHostPortMatches check only the
	 * host.
	 */
	public static boolean hostMatchesUrlWithOptions(String url1, List<UrlPattern> aliasPrefixes, String url2, boolean ignoreProtocol) {
		try {
			// don't try to parse about URLs
			if (url1.equals("about:blank") && url2.equals("about:blank")) {
				return true;
			}

			URL url1x = new URL(url1);
			URL url2x = new URL(url2);
			
			Integer port2;
			if (ignoreProtocol) {
				port2 = null;
			}
			else {
				port2 = (url2x.getPort() == -1) ? url2x.getDefaultPort() : url2x.getPort();
			}
			return urlHostPortMatches(url1x, aliasPrefixes, url2x.getHost(), port2);
		} catch (MalformedURLException e) {
			LOG.warn("Bad URL, no match: url1=" + url1 + " url2=" + url2);
			return false;
		}
	}
	
	/**
	 * Checks if url is the same as, or has the same directory base, as baseUrl,
	 * including a matching alias. Both url and baseUrl will first be parsed
	 * into URL objects, and the algorithm given for urlPrefixMatches(URL, List, URL, boolean) will
	 * be used.
     * @param baseUrl A URL (well formed?) to check against.
     * @param aliasPrefixes A list of aliases (or null).
     * @param url Another URL to compare to baseUrl.
	 * @param ignoreCase Whether the match ignores case or not
	 * @return true if url is a relative or absolute sub-URL of baseUrl, 
	 * or is an alias that matches a base URL in the alias list.
	 * Returns false if either baseUrl or url does not parse as a URL.
	 */

	public static boolean urlPrefixMatchesString(String baseUrl, List<UrlPattern> aliasPrefixes, String url, boolean ignoreCase) {
		try {
			URL baseUrlA = new URL(baseUrl);
			URL urlA= new URL(url);
			final boolean result = urlPrefixMatches(baseUrlA, aliasPrefixes, urlA, ignoreCase);
			return result;
		} catch (MalformedURLException e) {
			// Failures from about: and javascript: URLs are expected, so they are not logged.
			if (url.length() > 0 && !url.startsWith("about:") && !url.startsWith("javascript:")) {
				LOG.warn("Invalid url: base=" + baseUrl + " url=" + url);
			}
			return false;
		}
	}

	private static boolean protocolMatches(URL baseUrl, List<UrlPattern> aliasPrefixes, URL url) {
		if (baseUrl.getProtocol().equalsIgnoreCase(url.getProtocol())) {
			return true;
		}
		else {
			if (aliasPrefixes != null) {
				for (UrlPattern aliasPrefix : aliasPrefixes) {
					if (aliasPrefix.protocol != null && aliasPrefix.protocol.matcher(url.getProtocol()).matches()) {
						if (aliasPrefix.host.matcher(url.getHost()).matches()) {
							return true;   // matched the protocol AND the host
						} else {
							;  // no match, keep looking
						}
					}
				}
			}
			return false;
		}
	}
	
	private static boolean urlPrefixMatches(URL baseUrl, List<UrlPattern> aliasPrefixes, URL url, boolean ignoreCase) {
		// If baseUrl has a file name part, reduce it to its parent directory before comparing
		if (baseUrl.getFile().length() > 1 && !baseUrl.getFile().endsWith("/")) {
			try {
				baseUrl = UrlUtil.parentUrl(baseUrl);
			} catch (Exception e) {
				LOG.warn("Unable to normalize base URL: " + baseUrl);
			}
		}
		
		// Look for matching url prefixes (accounting for case and aliases, etc.)
		if (protocolMatches(baseUrl, aliasPrefixes, url) 
				&& baseUrl.getFile().regionMatches(ignoreCase, 0, url.getFile(),
						0, baseUrl.getFile().length())) {
            int urlPort = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
			int basePort = baseUrl.getPort() == -1 ? baseUrl.getDefaultPort() : baseUrl.getPort();
			// An identical host is accepted when the ports also match.
			if (baseUrl.getHost().equalsIgnoreCase(url.getHost()) && basePort == urlPort) {
				return true;
			}
			return urlHostPortMatches(baseUrl, aliasPrefixes, url.getHost(), Integer.valueOf(urlPort));
		}
		return false;
	}

	public static boolean hostPortMatches(String url, List<UrlPattern> aliasPrefixes, String host, Integer port) {
		try {
			URL urlA = new URL(url);
			return urlHostPortMatches(urlA, aliasPrefixes, host, port);
		} catch (MalformedURLException e) {
			LOG.warn("Bad URL, no match: url=" + url + " host=" + host + ":" + port);
			return false;
		}
	}

	/**
     * Compares url to host and port, using both actual host (case insensitive) 
     * and port, AND alias prefix host/port.  null port just does host match.
     * @param url URL to match.
     * @param aliasPrefixes A list of aliases (or null).
     * @param host Host to match against
     * @param port Port (or null) to match against
     * @return true if match
	 */
	public static boolean urlHostPortMatches(URL url, List<UrlPattern> aliasPrefixes, String host, /* @Nullable */ Integer port) {
		if (port != null) {
            int urlPort = url.getPort();
            if (urlPort == -1) {
            	urlPort = url.getDefaultPort();
            }
            int portOrDefault = port;
            if (portOrDefault == -1) {
            	portOrDefault = url.getDefaultPort();
            }
			if (portMatches(host, portOrDefault, urlPort, aliasPrefixes)) {
				return true;  // matches using alias port rules
			}
			else if (urlPort != portOrDefault) {
				return false;  // exact host port match failed
			}
		}
		if (url.getHost().equalsIgnoreCase(host)) {
			return true;
		}
		else {
			return hostAliasMatches(host, aliasPrefixes);
		}
	}
	
	// host and port are the same as the URL being looked up in the web browser DOM
	// urlPort is for the current document, and either matches exactly (when it is specified) or is defaulted based on protocol
	private static boolean portMatches(String host, int port, int urlPort,
			List<UrlPattern> aliasPrefixes) {
		if (aliasPrefixes != null && !aliasPrefixes.isEmpty()) {
			for (UrlPattern aliasPrefix : aliasPrefixes) {
				if (aliasPrefix.host.matcher(host).matches()) {
					// we matched the host, so now try to match the port
					if ((aliasPrefix.port == null && urlPort == port)  // did we get an exact port host match?
						|| (aliasPrefix.port != null && aliasPrefix.port.matcher(Integer.valueOf(port).toString()).matches()))
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	private static boolean hostAliasMatches(String host, List<UrlPattern> aliasPrefixes) {
		if (aliasPrefixes != null && !aliasPrefixes.isEmpty()) {
			for (UrlPattern aliasPrefix : aliasPrefixes) {
				if (aliasPrefix.host.matcher(host).matches()) {
					LOG.trace("Matched alias: " + aliasPrefix);
					return true;
				}
			}
		}
		return false;
	}
	
	public static String encodeSpaces(String defUrl) {
        // Using > 0 means a space in the first position does not trigger encoding.
        if (defUrl.indexOf(' ') > 0) {
        	try {
				defUrl = encodeQuery(defUrl);
			} catch (UnsupportedEncodingException e) {
				assert(false); // this should NEVER happen
			}
        }
        return defUrl;
	}
	
	public static String getDomainSuffix(String host) {
		// find second to last "." and return it and remainder of string
		int dotPos1 = host.lastIndexOf('.');
		// if the last part is a two-letter country code (.co.jp case), skip it
		if (dotPos1 > 0 && dotPos1 == host.length() - 3) {
			dotPos1 = host.lastIndexOf('.', dotPos1 - 1);
		}
		// return everything after domain suffix
		if (dotPos1 > 0) {
			int dotPos2 = host.lastIndexOf('.', dotPos1 - 1);
			if (dotPos2 != -1) {
				host = host.substring(dotPos2 + 1);
			}
		}
		return host;
	}
	
	private static String stripTrailingSlash(String url1) {
		String trimmed = url1.trim();
		if (trimmed.endsWith("/")) {
			url1 = trimmed.substring(0, trimmed.length() - 1); 
			return url1;
		}
		return trimmed;
	}
	
	private UrlUtil() {
		throw new AssertionError(); // no instances
	}
	
	/**
	 * Ensure the URL has a non-null path part (or a "/"
	 * if there is no path part).
	 * @throws MalformedURLException 
	 */
	public static URL ensureRootPath(String url) throws MalformedURLException {
		URL result = new URL(url);
		if (result.getPath().length() == 0) {
			result = new URL(result, "/");
		}
		return result;
	}
	
	/******************
	 * Weirdo areas -- know what you are getting yourself into before using these functions.
	 */
	
    /**
     * This method encodes unsafe characters that are found in UTF-8text.
     * 
     * NOTE: This only works for UTF-8.
     * NOTE: Does not do anything about path, query or query values, only encodes unsafe characters.
     * 
     * @param str  Any string to encode
     *
     * @return A percent encoded string with all unsafe characters encoded according to a URL's directory naming conventions.
     * 
    * @throws UnsupportedEncodingException
     */
    public static String percentEncode( String str ) throws UnsupportedEncodingException
    {
            if( !ENCODING.equalsIgnoreCase( UTF_8Encoding ) )
            {
                    throw new UnsupportedEncodingException( "Only works for UTF-8" );
            }
            
            // Indexing steps over whole code points, so a supplementary code point is handled once.
            // Each unsafe code point is written as its UTF-8 bytes, two hex digits per byte.
            StringBuilder builder = new StringBuilder(str.length());
            
            for( int i = 0; i < str.length(); i++ )
            {
            	    int codePoint = str.codePointAt(i);
            	
            	    if( ( codePoint < ENCODE_SAFE.length ) &&
                        (  ENCODE_SAFE[ codePoint ] ) != ' ' )
                    {
                    	    builder.append( str.charAt( i ) );
                    }
                    else if(( codePoint < ENCODE_SAFE.length ) && (  ENCODE_SPACE[ codePoint ] ) != ' ' )
                    {
                    	    builder.append( ENCODE_SPACE[ codePoint ] );
                    }
                    else
                    {
                            for( byte b : new String( Character.toChars( codePoint ) ).getBytes( ENCODING ) )
                            {
                                    builder.append( '%'  );
                                    builder.append( String.format( "%02X", b & 0xFF ) );
                            }
                    }
                    i += Character.charCount( codePoint ) - 1;
            }
            return builder.toString();
    }

    public static String encodeQuery(String str) throws UnsupportedEncodingException
    {
        if (!ENCODING.equalsIgnoreCase(UTF_8Encoding))
        {
            throw new UnsupportedEncodingException("Only works for UTF-8");
        }
        // Only the part before the first '?' is encoded; the query is added back unchanged.
        final int pathSep = str.indexOf('?');
        final int endOfFile = pathSep < 0 ? str.length() : pathSep;
        StringBuilder builder = new StringBuilder(str.length());
        for (int i = 0; i < endOfFile; i++) {
        	    int codePoint = str.codePointAt(i);
        	
            if( ( codePoint < QUERY_SAFE.length ) &&
                     (  QUERY_SAFE[ codePoint ] ) != ' ' )
            {
                    builder.append( str.charAt( i ) );
            }
            else
            {
                    for( byte b : new String( Character.toChars( codePoint ) ).getBytes( ENCODING ) )
                    {
                            builder.append( '%'  );
                            builder.append( String.format( "%02X", b & 0xFF ) );
                    }
            }
            i += Character.charCount( codePoint ) - 1;
        }
        if (endOfFile < str.length()) {
            // add the query part back on with no encoding at all
            builder.append(str.substring(endOfFile));
        }
        return builder.toString();
    }

    
    public static boolean urlsMatchCaseInsensitive(String url1, String url2) {
    	return urlsMatchWithOptions(url1, null, url2, true);
    }

    
    //~ Static fields/initializers ---------------------------------
	private static final Logger LOG = LoggerFactory2.INSTANCE.getLogger(UrlUtil.class.getName());

    //~ Static fields/initializers ---------------------------------
    private static final String[] BLOCKED_SCHEMES = {
        "javascript:",  
        };

    private static final String   ENCODING = "UTF-8";
    private static final String UTF_8Encoding = "UTF-8";

    //~ Static fields/initializers ---------------------------------
    /** UrlEncoder conversion table of safe chars, indexed by character code */
    private static final char[] ENCODE_SAFE =
      "                                     %          0123456789       ABCDEFGHIJKLMNOPQRSTUVWXYZ      abcdefghijklmnopqrstuvwxyz                                                                                                                                     ".toCharArray();
    
    /** UrlEncoder conversion table for safe chars in Query, indexed by character code */
    private static final char[] QUERY_SAFE =
      "                                 !  $ &'()*+,-./0123456789:; = ?@ABCDEFGHIJKLMNOPQRSTUVWXYZ    _ abcdefghijklmnopqrstuvwxyz                                                                                                                                     ".toCharArray();
    
    /** UrlEncoder replacement table (space becomes '+'), indexed by character code */
    private static final char[] ENCODE_SPACE =
      "                                +                                                                                                                                                                                                                               ".toCharArray();
    
}
