/*
 * Switches the device's preferred mobile APN to a row that carries an HTTP proxy, and back again,
 * through the carriers content provider. Enabling reads the preferred row's id, records it in a
 * backup row named by backupName, clones the current row into a proxy row named by proxyApnName
 * with the given host and port, and then makes that row preferred. Disabling reads the original id
 * back from the backup row, makes it preferred again, and deletes both extra rows. The URI and
 * name fields are protected, so a subclass can run the same flow against another provider.
 */
package com.velledex.androidproxylib;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.util.Log;

import com.velledex.core.logging.LoggerFactory2;

import org.slf4j.Logger;

public class ApnProxy extends ProxyMethod {
	private static final Logger logger = LoggerFactory2.INSTANCE
			.getLogger(ApnProxy.class.getName());

	/**
	 * Table holding every carrier row; inserts, deletes, name lookups and row copies all go
	 * through it.
	 */
	protected Uri apnUri = Uri.parse("content://telephony/carriers");
	/**
	 * Single-row view of the preferred APN; writing apn_id here selects a row, and querying it
	 * returns that row.
	 */
	protected Uri preferApnUri = Uri
			.parse("content://telephony/carriers/preferapn");

	/**
	 * Rows are found by exact name, so an existing row with this name is reused rather than
	 * created again.
	 */
	protected String proxyApnName = "acme";
	protected String backupName = "acmeback";

	/**
	 * Returns the _id of the new row by querying the URI that insert hands back; returns -1 when
	 * insert returns null or throws SQLException.
	 */
	private int insertApn(Context ctx, ContentValues values) {
		Cursor cursor = null;
		ContentResolver resolver = ctx.getContentResolver();
		int nResult = -1;
		Uri newRow;
		try {
			newRow = resolver.insert(apnUri, values);
			if (newRow != null) {
				cursor = resolver.query(newRow, null, null, null, null);
				int idIndex = cursor.getColumnIndex("_id");
				cursor.moveToFirst();
				nResult = cursor.getShort(idIndex);
			}
		} catch (SQLException e) {
			Log.e("ProxyMethod", e.getMessage());
		}
		if (cursor != null) {
			cursor.close();
		}
		return nResult;
	}

	/**
	 * True only when the provider reports at least one row deleted for that _id; a missing id or
	 * an SQLException gives false.
	 */
	private boolean deleteApn(Context ctx, int id) {
		ContentResolver resolver = ctx.getContentResolver();
		try {
			if (resolver.delete(apnUri, "_id=" + id, null) != 0) {
				Log.d("ProxyMethod", "Deleted APN: " + id);
				return true;
			}
			Log.e("ProxyMethod", "Can't delete, ID not found: " + id);
		} catch (SQLException e) {
			Log.d("ProxyMethod", e.getMessage());
		}
		return false;
	}

	/**
	 * Selects row id as the preferred APN; success depends on no SQLException and on the follow-up
	 * query returning a cursor, not on the update's row count.
	 */
	private boolean setTempApn(Context ctx, int id) {
		ContentResolver resolver = ctx.getContentResolver();

		boolean result = true;
		Cursor query = null;
		ContentValues values = new ContentValues();
		values.put("apn_id", Integer.valueOf(id));
		try {
			resolver.update(preferApnUri, values, null, null);
			query = resolver.query(preferApnUri, new String[] { "name", "apn" },
					"_id=" + id, null, null);
		} catch (SQLException e) {
			result = false;
			Log.e("ProxyMethod", e.getMessage());
			return result;
		}
		if (query == null) {
			return false;
		}
		try {
			query.close();
		} catch (SQLException e) {
			Log.e("ProxyMethod", e.getMessage());
		}
		return result;
	}

	/**
	 * Returns column 0 of the first row, or -1 for a null or empty cursor; with preferApnUri this
	 * is the id that callers compare against row ids.
	 */
	private static int queryApnId(Context ctx, Uri uri) {
		Cursor cursor = null;
		try {
			ContentResolver resolver = ctx.getContentResolver();

			cursor = resolver.query(uri, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getInt(0);
			}
			return -1;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Copies every column of the row as a string so callers can clone it by overriding a few keys;
	 * returns null when no row has that _id.
	 */
	private ContentValues readApnValues(Context ctx, int id) {
		Cursor cursor = null;
		try {
			ContentValues contentvalues = null;
			ContentResolver resolver = ctx.getContentResolver();

			cursor = resolver.query(apnUri, null, "_id=" + id, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				ContentValues values = new ContentValues();
				String[] columns = cursor.getColumnNames();
				for (int i = 0; i < columns.length; i++) {
					values.put(columns[i], cursor.getString(i));
				}
				contentvalues = values;
			}
			return contentvalues;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Only the first matching row counts if several share a name; -1 is returned both when none
	 * match and when any exception is thrown.
	 */
	private int findApnIdByName(Context ctx, String name) {
		Cursor cursor = null;
		int nId = -1;
		try {
			ContentResolver resolver = ctx.getContentResolver();
			cursor = resolver.query(apnUri, null, "name=\"" + name + "\"",
					null, null);
			if (cursor != null && cursor.moveToFirst()) {
				nId = cursor.getInt(0);
			}
		} catch (Exception e) {
			Log.e("ProxyMethod", e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return nId;
	}

	private static int indexOfColumn(String[] aCols, String oCol) {
		for (int j = 0; j < aCols.length; j++) {
			if (oCol.equals(aCols[j])) {
				return j;
			}
		}
		return -1;
	}

	/**
	 * Ensures a backup row records curApnId in its port column, either by cloning the current row
	 * or by updating an existing backup row; true only after a successful insert or an update of
	 * exactly one row.
	 */
	private boolean backupApn(Context ctx, int curApnId) {
		int i = findApnIdByName(ctx, backupName);
		if (i == -1) {
			ContentValues values = readApnValues(ctx, curApnId);
			if (values == null) {
				Log.e("ProxyMethod", "Can't get old apn");
			} else {
				// Clears the copied _id so the provider assigns a fresh one instead of reusing the
				// source row's id.
				values.putNull("_id");
				values.put("name", backupName);
				// the backup APN keeps the original APN id in its port column
				values.put("port", Integer.valueOf(curApnId));
				int id = insertApn(ctx, values);
				if (id != -1) {
					Log.d("ProxyMethod", "Created backup APN " + id);
					return true;
				}
				Log.e("ProxyMethod", "Can't create backup apn");
			}
		} else {
			// If a previous run left the backup row preferred, preference is first moved to
			// curApnId before the backup row's port is overwritten.
			if (queryApnId(ctx, preferApnUri) == i) {
				if (setTempApn(ctx, curApnId)) {
					Log.d("ProxyMethod",
							"Backup apn is default, setting temp apn: "
									+ curApnId);
				} else {
					Log.e("ProxyMethod", "Can't set temp apn: " + curApnId);
				}
			}
			ContentResolver resolver = ctx.getContentResolver();
			ContentValues values = new ContentValues();
			values.put("port", Integer.valueOf(curApnId));
			try {
				int rowsUpdated = resolver.update(apnUri, values,
						"_id=" + i, null);
				if (rowsUpdated == 0) {
					Log.e("ProxyMethod", "Can't update backup apn: " + i);
				} else if (rowsUpdated == 1) {
					Log.d("ProxyMethod",
							"Backup apn updated with Id: " + curApnId);
					return true;
				}
			} catch (SQLException e) {
				Log.e("ProxyMethod", e.getMessage());
			}
		}
		return false;
	}

	/**
	 * Builds "id|name|proxy:port" from the preferred row, e.g. id 5, name "acme", proxy
	 * "proxyhost", port 8080 gives "5|acme|proxyhost:8080"; if a column is missing or there is no
	 * row, the result is returned without success or message.
	 */
	@Override
	public final ProxyResult getProxy(Context context) {
		Cursor cursor = null;
		ProxyResult result = new ProxyResult();
		try {
			cursor = context.getContentResolver().query(preferApnUri, null,
					null, null, null);
			if (cursor != null) {
				String[] acolumns = cursor.getColumnNames();
				int iName = indexOfColumn(acolumns, "name");
				int iApn = indexOfColumn(acolumns, "apn");
				int iProxy = indexOfColumn(acolumns, "proxy");
				int iPort = indexOfColumn(acolumns, "port");
				if (iName != -1 && iApn != -1 && iProxy != -1 && iPort != -1
						&& cursor.moveToFirst()) {
					int id = cursor.getInt(0);
					String name = cursor.getString(iName);
					String strProxy = cursor.getString(iProxy);
					int port = cursor.getInt(iPort);
					result.succeed(id + "|" + name + "|" + strProxy + ":" + port);
				}
			}
		} catch (Exception e) {
			result.message = e.getMessage();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Order matters: the backup must succeed before any proxy row is created or selected, so
	 * disableProxy can always find the original id; the exclusion argument is only logged.
	 */
	@Override
	public final ProxyResult enableProxy(Context context, String host,
			int port, String slash) {
		logger.warn("enableProxy: host=" +host+" port=" + port+ " exclude=" + slash);
		ProxyResult result = new ProxyResult();
		int curApnId = queryApnId(context, preferApnUri);
		if (curApnId == -1) {
			result.message = "No default apn";
			return result;
		}
		int proxyApnId = findApnIdByName(context, proxyApnName);
		int nBackupId = findApnIdByName(context, backupName);
		// The proxy row is already preferred, so nothing changes; when the backup row is preferred
		// the call stops, because backing it up would store the backup's own id.
		if (proxyApnId == curApnId) {
			result.succeed("Proxy already set: " + proxyApnId);
			return result;
		} else if (nBackupId == curApnId) {
			result.message = "Backup apn is selected: " + nBackupId;
			return result;
		} else if (!backupApn(context, curApnId)) {
			result.message = "Can't save old apn";
			return result;
		}
		// A new proxy row copies the current APN's other columns; an existing proxy row is reused
		// as is, and host and port are written only at creation.
		if (proxyApnId == -1) {
			ContentValues values = readApnValues(context, curApnId);
			if (values == null) {
				result.message = "Can't get old apn";
			} else {
				values.putNull("_id");
				values.put("name", proxyApnName);
				values.put("proxy", host);
				values.put("port", Integer.valueOf(port));
			
				proxyApnId = insertApn(context, values);
				if (proxyApnId == -1) {
					result.message = "Can't create acme apn";
				} else {
					Log.d("ProxyMethod", "Created acme APN " + proxyApnId);
				}
			}
		}
		// Selection is skipped when creation failed, leaving the "Can't create" message in the
		// result.
		if(proxyApnId !=-1){
			if(!setTempApn(context, proxyApnId)){
				result.message = "Proxy not set";
			}
			else{
				result.succeed("Proxy set: " +proxyApnId );
			}
		}
		return result;
	}

	/**
	 * Restores the APN whose id the backup row stores in its port column, then deletes the proxy
	 * and backup rows.
	 */
	@Override
	public final ProxyResult disableProxy(Context ctx) {
		logger.warn("disableProxy");
		ProxyResult result = new ProxyResult();

		int nBackupId= findApnIdByName(ctx, backupName);
		int nOriginalId = -1;
		if(nBackupId !=-1){
			ContentValues theValues = readApnValues(ctx, nBackupId);
			Integer theOldId = theValues.getAsInteger("port");
			if(theOldId !=null){
				nOriginalId = theOldId.intValue();
				
			}
			else{
				Log.e("ProxyMethod", "Old id not found");
			}
		}
		// With no backup row or no stored id there is nothing to restore, and this counts as
		// success.
		if(nOriginalId ==-1){
			result.succeed("Proxy already set: ");
			return result;
		}
		else if(!setTempApn(ctx, nOriginalId)){
			result.message = "Proxy not set";
			return result;
		}
		// Success is set before cleanup; a failed delete is only logged and does not change the
		// result.
		result.succeed("Proxy set: " +nOriginalId);
		// Ids are looked up again after the switch, and each row is deleted only when found.
		int id = findApnIdByName(ctx, proxyApnName);
		int nBackupId2 = findApnIdByName(ctx, backupName);

		if(id !=-1){
			if(!deleteApn(ctx, id)){
				Log.e("ProxyMethod", "Can't delete Acme APN");
			}
		}
		if(nBackupId2!=-1){
			if(!deleteApn(ctx, nBackupId2)){
				Log.e("ProxyMethod", "Can't delete Backup APN");
			}
		}
		return result;
	}

}
