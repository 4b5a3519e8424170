/*
 * Hash key that makes accounts with equal urls share one map entry; equals and hashCode read only
 * account.url, so a null account or url throws NullPointerException.
 */
package com.velledex.mmcclient;

import com.velledex.common.account.Account2;

final class AccountKey {
  Account2 account;

  public AccountKey(Account2 account) {
    this.account = account;
  }

  @Override
  public final boolean equals(Object other) {
    return other instanceof AccountKey && ((AccountKey) other).account.url.equals(account.url);
  }

  @Override
  public final int hashCode() {
    return account.url.hashCode();
  }
}
