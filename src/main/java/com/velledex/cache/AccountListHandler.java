/*
 * Answers a request with a JSON list of enabled accounts, each marked as selected or not. handle
 * walks the accounts from the account manager and escapes each id, display name and url through
 * jsonEscape. It asks isAllowed whether each account is among those found for the request's
 * page_source query parameter. isAllowed fills the allowedAccounts field on its first call and
 * reuses it afterwards, so that set is worked out once per handler. Any failure, including an
 * empty list, ends in the canned not-found response.
 */
package com.velledex.cache;

import com.velledex.extender.DefaultAppExtender;
import com.velledex.cache2.RequestUtils;
import com.velledex.f.request.OpenCacheRequest;
import com.velledex.f.responses.CannedResponses.CannedResponse;
import com.velledex.f.stats.CacheCounters;
import com.velledex.common.cache.AccountAuthException;
import com.velledex.common.account.Account2;
import com.velledex.common.storage.base.StorageException;
import com.velledex.common.identity.Preferences;
import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.List;

import org.slf4j.Logger;

public class AccountListHandler extends RequestHandler {
	private static final Logger	logger				= LoggerFactory2.INSTANCE.getLogger (AccountListHandler.class.getSimpleName ());
	/**
	 * Null until the first isAllowed call and never null afterwards. An empty array means no
	 * page_source filter applies, so every account is reported as selected.
	 */
	private Account2[]			allowedAccounts;

	@Override
	public final CacheResult handle (CacheCounters counter, Account2 account, Preferences prefs)
		throws
		FileNotFoundException,
		IOException,
		AccountAuthException
	{
		try {
			List<Account2> accounts = context.getAccountManager ().findAllEnabled ();

			final OpenCacheRequest req = request;
			StringBuilder jsonList = new StringBuilder ();
			for (Account2 a : accounts) {
				if (a.enabled) {
					jsonList.append ("{\"uid\": \"").append (jsonEscape (a.accountId)).append ("\",");
					jsonList.append ("\"site_name\": \"").append (jsonEscape (a.getDisplayName ())).append ("\",");
					jsonList.append ("\"site_url\": \"").append (jsonEscape (a.url)).append ("\",");
					// Written as the quoted string "1" or "0", not as a JSON number or boolean.
					jsonList.append ("\"selected\": \"").append (isAllowed (a)).append ("\"},");
				}
			}
			// When nothing was appended there is no trailing comma to strip. The WrappedException
			// is caught below without a warning log and becomes the not-found response.
			if (jsonList.length () <= 0)
				throw new WrappedException ("No accounts");

			// Drops the comma after the last object, so "{...},{...}," becomes "{...},{...}"
			// before it is wrapped as {"items":[...]}.
			jsonList.setLength (jsonList.length () - 1);
			jsonList.insert (0, "{\"items\":[");
			jsonList.append ("]}");

			return RequestUtils.buildTextResponse (req, jsonList.toString (), prefs, context.getConnectionContext ().connectionCount,
				context.getCacheManager ());
		}
		catch (Exception e) {
			// WrappedException marks the expected empty case, so only other errors are logged.
			if (!(e instanceof WrappedException)) {
				logger.warn ("Error retrieving accounts", e);
			}
			CacheResult handled = new CacheResult (request, true);
			handled.handled = true;
			ThrottleHelper.handleFileCache (null, handled, CannedResponse.CANNED_RESPONSE_NOTFOUND, request.url,
				context, prefs);
			return handled;
		}
	}

	/**
	 * Returns 1 when a is among the accounts matching the decoded page_source url and 0 when it is
	 * not. It returns 1 for every account when that set is empty. synchronized guards the one-time
	 * fill of allowedAccounts.
	 */
	private synchronized int isAllowed (Account2 a) {
		if (allowedAccounts == null) {
			// Set before the lookup so that any failure caught below leaves an empty array, which
			// makes every account count as allowed.
			this.allowedAccounts = new Account2[0];
			try {
				// A missing query or a missing page_source hands null to URLDecoder, which
				// surfaces as the NullPointerException caught below.
				String encodedAccts = URLDecoder.decode (
					parseQuery (new URL (request.url).getQuery ()).get ("page_source"),
					Charset.defaultCharset ()
						.name ());
				allowedAccounts = context.getAccountManager ().findAllByUrl (encodedAccts);
			}
			catch (UnsupportedEncodingException e) {
				assert false;
			}
			catch (MalformedURLException e) {
				logger.warn ("Invalid url: " + request.url);
			}
			catch (NullPointerException e) {
				// no page_source parameter: every account counts as allowed
			}
			catch (StorageException e) {
				logger.error ("Error retrieving accounts", e);
			}
		}
		if (allowedAccounts.length > 0) {
			for (Account2 acct : allowedAccounts) {
				if (acct.equals (a))
					return 1;
			}
			return 0;
		}
		return 1;
	}

	private static String jsonEscape (Object value) {
		String s = String.valueOf (value);
		StringBuilder sb = new StringBuilder (s.length ());
		for (char c : s.toCharArray ()) {
			if (c == '"')
				sb.append ("\\\"");
			else if (c == '\\')
				sb.append ("\\\\");
			else if (c < 0x20)
				sb.append (String.format ("\\u%04x", (int) c));
			else
				sb.append (c);
		}
		return sb.toString ();
	}

	public AccountListHandler (OpenCacheRequest req, DefaultAppExtender extender, ProxyContext ctx, String path) {
		super (req, extender, ctx);
	}
}
