/*
 * Holds a set of accounts, with every access locked on the set itself. It answers whether any
 * account's host and port match a given host, also checking each account's host aliases.
 */
package com.velledex.common.cache;

import com.velledex.common.account.Account2;
import com.velledex.net.UrlUtil;
import com.velledex.core.logging.LoggerFactory2;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

/**
 * A collection of {@link Account2}s
 */
public class AccountRegistry {
  private static final Logger logger = LoggerFactory2.INSTANCE.getLogger(AccountRegistry.class.getName());
  private final Set<Account2> accounts = new HashSet<Account2>();

  public final void add(Account2 account) throws MalformedURLException {
    synchronized (accounts) {
      accounts.add(account);
    }
  }

  /** Returns true if an account matching the specified host exists. */
  public final boolean matches(String host) {
    synchronized (accounts) {
      for (Account2 acct : accounts) {
        try {
          URL u = new URL(acct.url);
          if (UrlUtil.hostPortMatches(host, acct.getHostAliasList(), u.getHost(),
              (u.getPort() == -1 ? u.getDefaultPort() : u.getPort()))) {
            return true;
          }
        } catch (MalformedURLException e) {
          // The assert fires only when assertions are enabled. Otherwise the bad account is logged
          // and the loop moves on to the next account.
          assert false;  // Should never get here.
          logger.error("Bad url: acct=" + acct, e);
        }
      }
    }

    return false;
  }
}
