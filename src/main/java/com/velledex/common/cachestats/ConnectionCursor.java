/*
 * Holds one RowCursor reference, set once at construction, under a connection-specific type.
 */
package com.velledex.common.cachestats;

import com.velledex.common.db.query.RowCursor;

public final class ConnectionCursor {
  public final RowCursor cursor;

  public ConnectionCursor(final RowCursor cursor) {
    this.cursor = cursor;
  }
}
