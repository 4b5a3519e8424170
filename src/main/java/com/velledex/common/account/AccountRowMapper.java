/*
 * Builds one Account2 from the current database row, using the uid column as the account id. Each
 * other column is copied only when it is non-null, so null columns keep the defaults the
 * constructor left in place. The order matters: the two time columns mark the range as set, and
 * the later mmc_confirmed column, when present, overrides that flag.
 */
package com.velledex.common.account;

import com.velledex.common.db.query.CursorMapper;
import com.velledex.common.db.query.RowCursor;

import java.sql.SQLException;

/**
 * Converts a database row to an Account.
 *
 */
public final class AccountRowMapper implements CursorMapper {
	
	private static boolean hasValue(RowCursor cursor, String columnName) throws SQLException {
		// A column has a value when it is not null, whatever that value reads as.
		return !(cursor.isNull(columnName));	
	}

	@Override
	public final Object map(RowCursor cursor) throws SQLException {
		// The stored uid is used directly, so the random id generation of the no-argument
		// constructor is skipped.
		Account2 acct = new Account2(cursor.getInt(cursor.getColumnIndex("uid")));

		if (hasValue(cursor, "oid")) {
			acct.payload = cursor.getLong(cursor.getColumnIndex("oid"));
		}

        if (hasValue(cursor, "url")) {
            acct.url = cursor.getString(cursor.getColumnIndex("url"));
        }

        if (hasValue(cursor, "cache_max")) {
            acct.maxCacheSize = cursor.getInt(cursor.getColumnIndex("cache_max"));
        }

        if (hasValue(cursor, "enabled")) {
            acct.setEnabled(cursor.getInt(cursor.getColumnIndex("enabled")) != 0);
        }

        if (hasValue(cursor, "app_type")) {
            // setAppType asserts that appConfig is null, which holds for this freshly created
            // account.
            acct.setAppType(cursor.getString(cursor.getColumnIndex("app_type")));
        }

        if (hasValue(cursor, "app_type_force")) {
            acct.forcedAppType = cursor.getString(cursor.getColumnIndex("app_type_force")); 
        }

        if (hasValue(cursor, "site_config_oid")) {
        	// The site_config_oid value is stored as the start time, which also marks the range as
        	// set.
        	acct.setStartTime(cursor.getLong(cursor.getColumnIndex("site_config_oid")));
        }
        
        if (hasValue(cursor, "server_oid")) {
        	acct.setEndTime(cursor.getLong(cursor.getColumnIndex("server_oid")));
        }
        //get cache size in bytes
        
        if (hasValue(cursor, "cache_size")) {
            acct.cacheSize = cursor.getLong(cursor.getColumnIndex("cache_size"));
        }
        if (hasValue(cursor, "mmc_confirmed")) {
            // Placed after the time columns so the stored flag wins over the one the time setters
            // raise.
            acct.setRangeSet(cursor.getInt(cursor.getColumnIndex("mmc_confirmed")) != 0);
        }
        if (hasValue(cursor, "site_config_url")) {
            acct.siteConfigUrl = cursor.getString(cursor.getColumnIndex("site_config_url"));
        }
        
		if (hasValue(cursor, "is_template")) {
			acct.isTemplate = (cursor.getInt(cursor.getColumnIndex("is_template")) != 0);
		}
		
		if (hasValue(cursor, "template_uid")) {
			acct.setTemplateUid(cursor.getInt(cursor.getColumnIndex("template_uid")));
		}
		
		if (hasValue(cursor, "is_url_regex")) {
			acct.isUrlRegex = (cursor.getInt(cursor.getColumnIndex("is_url_regex")) != 0);
		}

		return acct;
	}
}
