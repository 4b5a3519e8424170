package com.velledex.androidproxylib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;
import android.util.Log;

/**
 * Writes the proxy setting straight into a table of the settings provider's database file, for
 * devices where the Settings API refuses the write; needs access to that file.
 */
public class SqliteProxyMethod extends SettingsProxy {
	protected String databasePath = "/data/data/com.android.providers.settings/databases/settings.db";
	protected String tableName = "secure";

	@Override
	protected final boolean putProxy(Context context, String host, int port) {
		// A null host clears the proxy by storing an empty value; otherwise host h with port 8080
		// is stored as h:8080.
		String settings = host == null ? "" : host + ":" + port;
		SQLiteDatabase db = null;
		try {
			db = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
			ContentValues values = new ContentValues();
			values.put("name", Settings.Secure.HTTP_PROXY);
			values.put("value", settings);
			// The insert returns -1 on failure, which is reported as false.
			return db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
		} catch (Exception e) {
			// String.valueOf turns a null exception message into "null" before logging.
			Log.e("ProxyMethod", String.valueOf(e.getMessage()));
			return false;
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	@Override
	protected final String readProxy(Context context) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READONLY);
			cursor = db.query(tableName, new String[] { "value" }, "name = ?",
					new String[] { Settings.Secure.HTTP_PROXY }, null, null, null);
			// Only the first matching row is read; no row gives null, the same as a failure.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} catch (Exception e) {
			Log.e("ProxyMethod", String.valueOf(e.getMessage()));
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
	}

	@Override
	protected String getScopeName() {
		return "SQLite";
	}
}
