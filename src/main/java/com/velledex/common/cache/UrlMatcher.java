package com.velledex.common.cache;

import com.velledex.common.account.Account2;
import com.velledex.common.account.AccountHelper;
import com.velledex.common.config.AppConfig;
import com.velledex.net.UrlUtil;
import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Simple class to encapsulate the logic for matching a url to an account.
 */
public class UrlMatcher {
    private static final Logger logger = LoggerFactory2.INSTANCE.getLogger(UrlMatcher.class.getName());

    // true iff both are null or are equal; otherwise false.  Uses equalsIgnoreCase if ignoreCase.
    private static boolean equalsMaybeIgnoreCase(String s1, String s2, boolean ignoreCase) {
        // Two nulls count as equal, so an absent path, ref or query on both sides matches.
        if (s1 == null && s2 == null)
            return true;
        if (s1 == null || s2 == null)
            return false;
        return ignoreCase ? s1.equalsIgnoreCase(s2) : s1.equals(s2);
    }

    // Return a subset of accts that has exactly the same path as url, if any; otherwise empty list.
    private static List<Account2> filterByPath(URL url, final List<Account2> accts, final boolean ignoreCase) {
        // Keeps the input order of accts, which later picks rely on to break ties.
        final List<Account2> ret = new ArrayList<Account2>();
        for (final Account2 acct : accts) {
            try {
                final URL acctUrl = new URL(acct.url);
                if (equalsMaybeIgnoreCase(acctUrl.getPath(), url.getPath(), ignoreCase)) {
                    ret.add(acct);
                }
            } catch (MalformedURLException e) {
                logger.warn("Error parsing url: " + acct.url, e);
            }
        }
        return ret;
    }

    // Return a subset of accts that has exactly the same file as url, if any; otherwise empty list.
    private static List<Account2> filterByFile(URL url, final List<Account2> accts, final boolean ignoreCase) {
        final List<Account2> ret = new ArrayList<Account2>();
        for (final Account2 acct : accts) {
            try {
                final URL acctUrl = new URL(acct.url);
                // getFile is path plus query, so a match here means the query matches too.
                if (equalsMaybeIgnoreCase(acctUrl.getFile(), url.getFile(), ignoreCase)) {
                    ret.add(acct);
                }
            } catch (MalformedURLException e) {
                logger.warn("Error parsing url: " + acct.url, e);
            }
        }
        return ret;
    }

    // Return the account in accts that has a fragment (ref) that matches url best, or defAcct if none match.
    private static Account2 pickByFragment(URL url, final List<Account2> accts,
            Account2 defAcct, final boolean ignoreCase) {
        final List<Account2> matches = new ArrayList<Account2>();
        for (final Account2 acct : accts) {
          // Any exact url match, compared case-insensitively regardless of ignoreCase, wins over
          // the ref comparison below.
          if (UrlUtil.urlsMatchCaseInsensitive(url.toString(), acct.url)) {
            matches.add(acct);
          }
        }

        // Returns exact url matches first
        if (!matches.isEmpty()) {
          return matches.get(0);
        }

        Account2 firstEmptyRef = null;
        for (final Account2 acct : accts) {
            try {
                final URL acctUrl = new URL(acct.url);
                // Remembers the first ref-less account as a fallback when url does have a ref.
                if (firstEmptyRef == null && acctUrl.getRef() == null && url.getRef() != null) {
                    firstEmptyRef = acct;
                }
                // Neither side has a ref, so the first such account in list order is returned.
                if (acctUrl.getRef() == null && url.getRef() == null) {
                    return acct;
                }
                // At least one side has a ref; a null on only one side fails the equality check.
                if (acctUrl.getRef() != null || url.getRef() != null) {
                    if (equalsMaybeIgnoreCase(acctUrl.getRef(), url.getRef(), ignoreCase)) {
                        return acct;
                    }
                }
            } catch (MalformedURLException e) {
                logger.warn("Error parsing url: " + acct.url, e);
            }
        }
        // Return account without any ref if any; otherwise defaultAccount.
        return firstEmptyRef == null ? defAcct : firstEmptyRef;
    }

    // Return the account in accts that has a query that matches url best, or defaultAccount if none match.
    private static Account2 pickByQuery(URL url, final List<Account2> accts, Account2 defAcct,
            final boolean ignoreCase) {
        Account2 firstEmptyQuery = null;
        for (final Account2 acct : accts) {
            try {
                final URL acctUrl = new URL(acct.url);
                // Same rules as pickByFragment but on the query string, with no exact-url pass
                // first.
                if (firstEmptyQuery == null && acctUrl.getQuery() == null && url.getQuery() != null) {
                    firstEmptyQuery = acct;
                }
                if (acctUrl.getQuery() == null && url.getQuery() == null) {
                    return acct;
                }
                if (acctUrl.getQuery() != null || url.getQuery() != null) {
                    if (equalsMaybeIgnoreCase(acctUrl.getQuery(), url.getQuery(), ignoreCase)) {
                        return acct;
                    }
                }
            } catch (MalformedURLException e) {
                logger.warn("Error parsing url: " + acct.url, e);
            }
        }
        // Return account without any *query* if any; otherwise defaultAccount.
        return firstEmptyQuery == null ? defAcct : firstEmptyQuery;
    }

    /**
     * Return the account that matches url.  Accounts with the same path as url are narrowed
     * by file and then by ref or query; if no account has the same path, the account whose
     * path is the nearest parent of url's path is chosen.  Falls back to defaultAcct.
     */
    public static Account2 findAccount(URL url, Account2 defaultAcct, List<Account2> accounts) {
        // The case rule comes from the default account's config, so defaultAcct must not be null.
        final AppConfig appConfig = AccountHelper.getAppConfig(defaultAcct);

        // Filter by path
        List<Account2> filtered = filterByPath(url, accounts, appConfig.isUrlIgnoreCase());
        // No exact path match, so fall back to the nearest parent path.
        if (filtered.isEmpty()) {
            return pickByPath(url, defaultAcct, accounts, appConfig.isUrlIgnoreCase());
        }

        if (!filtered.isEmpty()) {
            // When some accounts also match the file (path plus query), choose among those by ref;
            // otherwise choose among path matches by query.
            List<Account2> finalfiltered = filterByFile(url, filtered, appConfig.isUrlIgnoreCase());
            if (!finalfiltered.isEmpty()) {
                defaultAcct = pickByFragment(url, finalfiltered, defaultAcct, appConfig.isUrlIgnoreCase());
            } else {
                defaultAcct = pickByQuery(url, filtered, defaultAcct, appConfig.isUrlIgnoreCase());
            }
        }
        return defaultAcct;
    }


    private static Account2 pickByPath(final URL url, Account2 defaultAcct, final List<Account2> accounts,
            final boolean ignoreCase) {
        Account2 bestAccount = null;
        // Fewest parent steps seen so far; MAX_VALUE means no match yet.
        int bestUp = Integer.MAX_VALUE;
        final String urlPath = url.getPath();

      for (final Account2 account : accounts) {
            try {
                final URL acctUrl = new URL(account.url);
                final String acctPath = acctUrl.getPath();
                // A root-path account would prefix every url, so it never takes part here.
                if (acctPath.equals("/"))
                    continue;
                // Cheap prefix test before walking parents. A prefix alone is not enough: "/ab"
                // prefixes "/abc" but is not a parent of it.
                if (ignoreCase ? !urlPath.toLowerCase().startsWith(acctPath.toLowerCase())
                        : !urlPath.startsWith(acctPath)) {
                    continue;  // acctPath is not a prefix of the url path so not a match
                }
                // See if there's a match and how many parents we had to go up.
                int up = 0;
                // Walk up from url until its path equals acctPath; for example url "/a/b/c" and
                // acctPath "/a" gives up = 2.
                URL urli = url;
                // Caps the walk at 2048 steps so it always ends.
                while (up < 2048) {  // Limit how many parents are walked.
                    if (equalsMaybeIgnoreCase(acctPath, urli.getPath(), ignoreCase)) {
                        if (up < bestUp) {  // Strictly less, so the first account wins a tie.
                          bestAccount = account;
                          bestUp = up;
                        }
                        break;  // match
                    }

                    try {
                      urli = UrlUtil.parentUrl(urli);
                    } catch (WrappedException e) {
                      // No further parent; done with this account
                      break;
                    }
                    up++;
                }
            } catch (MalformedURLException e) {
                logger.warn("Invalid url: " + account.url);
            }
        }

        if (bestAccount == null)
          return defaultAcct;
        return bestAccount;
    }

    // True if neither url has a ref or both refs are equal ignoring case; false for malformed urls.
    public static boolean urlRefsMatch(String url1, String url2) {
        try {
            URL u1 = new URL(url1);
            URL u2 = new URL(url2);
            if (u1.getRef() == null && u2.getRef() == null)
                return true;
            // Refs always compare ignoring case here, unlike findAccount's config-driven rule.
            if (u1.getRef() != null && u2.getRef() != null) {
                if(u1.getRef().equalsIgnoreCase(u2.getRef()))
                    return true;
            }
        } catch (MalformedURLException mfe) {
        }
        return false;
    }

}
