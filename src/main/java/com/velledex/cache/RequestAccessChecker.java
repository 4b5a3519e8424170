/*
 * Decides, for one request to a site, whether to let it through, ask for credentials, or reject
 * it. A prompt is signalled back through the caller's promptAuthentication array, and a rejection
 * is thrown as AccountAuthException.
 */
package com.velledex.cache;

import com.velledex.common.cache.AccountAuthException;
import com.velledex.common.cache.AccountMatcher;
import com.velledex.common.cache.AccountRegistry;
import com.velledex.common.config.AppConfig;
import com.velledex.common.account.Account2;
import com.velledex.common.account.AccountHelper;
import com.velledex.q.error.WrappedException;
import com.velledex.net.UrlUtil;

public final class RequestAccessChecker {
	protected static void enforceAccess(Account2 site, AppConfig cfg, AccountMatcher sa, String host, boolean isInteractiveUa, boolean[] promptAuthentication, AccountRegistry accountRegistry) throws AccountAuthException {
		
		//if FORM auth and site is not a verified site, ignore the request
		try {
			// With form authentication configured, unverified sites skip every check. If reading
			// that config throws WrappedException, checking continues as if no form config
			// existed.
			if (AccountHelper.getFormAuthConfig() != null && !site.verified)
				return;
		}
		catch (WrappedException ex) {
			//ignore this
		}
		
		// A null or empty promptAuthentication array, or a request that already carries a user,
		// falls through to the credential check below. A site with an empty label skips both
		// branches.
		if (isInteractiveUa && site.getLabel().length() > 0 && sa.user.length() == 0 && promptAuthentication != null && promptAuthentication.length > 0) {
			boolean attemptedDomain = accountRegistry.matches(host);
			
			// Only element 0 is set, and it is never cleared here. A host the registry already
			// matches is prompted again only when reauthentication of all requests is configured.
			if (!attemptedDomain || cfg.isReauthenticateAllRequests()) {
				//Produce an authentication prompt on the first request for any given 
				//subdomain.
				promptAuthentication[0]=true;
			}
		}
		else if (site.getLabel().length() > 0 && UrlUtil.hostMatchesUrl(site.url, site.getHostAliasList(), host)) {
			// Runs only when the request host matches the site URL or one of its aliases.
			if (!AccountMatcher.matchesUser(sa.user, site) || !site.matchesDigest(sa.domain)) {
				throw new AccountAuthException(site, isInteractiveUa);
			}
		}
		
	}
}
