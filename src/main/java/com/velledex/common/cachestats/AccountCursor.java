/*
 * Holds one RowCursor reference, set once at construction, under an account-specific type.
 */
package com.velledex.common.cachestats;

import com.velledex.common.db.query.RowCursor;

public final class AccountCursor {
  public final RowCursor cursor;

  public AccountCursor(final RowCursor cursor) {
    this.cursor = cursor;
  }
}
