/*
 * Immutable pair of a domain string and a nullable Integer category, passed to
 * AccountManager.findBy to narrow an account search.
 */
package com.velledex.accountstore;

public final class AccountFilter {
  public final String domain;
  public final Integer category;

  public AccountFilter(String domain, Integer category) {
    this.domain = domain;
    this.category = category;
  }
}
