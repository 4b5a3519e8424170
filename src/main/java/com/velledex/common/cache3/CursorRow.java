/*
 * Adapts an Android Cursor to the RowCursor interface, reading at the cursor's current position.
 * Name-based getters resolve the column with getColumnIndex and delegate to the index-based ones.
 * The cursor is neither moved nor closed here, so the caller positions it and closes it.
 */
package com.velledex.common.cache3;

import android.database.Cursor;

import java.sql.SQLException;

import com.velledex.common.db.query.RowCursor;

/**
 * Reads from {@linkplain android.database.Cursor}.
 */
public final class CursorRow implements RowCursor {
	private final Cursor cursor;

	public CursorRow(final Cursor cursor) {
		this.cursor = cursor;
	}

	@Override
	public long getLong(final String columnName) {
		// getColumnIndex returns -1 for an unknown name, and that -1 is passed straight to the
		// cursor.
		return this.getLong(this.cursor.getColumnIndex(columnName));
	}

	@Override
    public long getLong(final int columnIndex) {
        return cursor.getLong(columnIndex);
    }

	@Override
	public int getInt(final String columnName) {
		return this.getInt(this.cursor.getColumnIndex(columnName));
	}

	@Override
    public int getInt(final int columnIndex) {
        return cursor.getInt(columnIndex);
    }

	@Override
	public String getString(final String columnName) {
		return this.getString(this.cursor.getColumnIndex(columnName));
	}

	@Override
    public String getString(final int cloumnIndex) {
        return this.cursor.getString(cloumnIndex);
    }

    @Override
    public Double getDouble(String columnName) throws SQLException {
        return this.cursor.getDouble(this.cursor.getColumnIndex(columnName));
    }

    /**
     *
     * This function tells if the retrieved column is null or not
     *
     * @param columnName name of the column
     * @return true if the value is null
     */
    @Override
    public boolean isNull(String columnName) {
        return this.cursor.isNull(this.cursor.getColumnIndex(columnName));
    }

    @Override
    public boolean getBoolean(String columnName) throws SQLException {
        return !(this.cursor.getColumnIndex(columnName) == -1);
    }

    @Override
    public int getColumnIndex(String columnName) {
        // Returns -1 when the cursor has no column with this name.
        return this.cursor.getColumnIndex(columnName);
    }

}
