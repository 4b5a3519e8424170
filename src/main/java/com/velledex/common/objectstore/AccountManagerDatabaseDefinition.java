/*
 * Describes the sqlite store for accounts: one database at version 1 in a fixed file, holding a
 * single account table. That table's fifteen columns are built by COLUMN_DEFINITIONS. The
 * constructor hands the name, file, version and table array to SimpleDatabaseDefinition, and the
 * nested AccountTableDefinition supplies the table name and columns. upgrade has an empty body, so
 * moving from one version to another changes no schema here.
 */
package com.velledex.common.objectstore;

import com.velledex.common.cache.impl.SimpleDatabaseDefinition;
import com.velledex.common.db.query.Database;
import com.velledex.common.db.schema.ColumnDefinition;
import com.velledex.common.db.schema.ColumnDefinition.ColumnType;
import com.velledex.common.db.schema.TableDefinition;

import java.sql.SQLException;

/**
 * API definition for persisting accounts in sqlite.
 */
public class AccountManagerDatabaseDefinition extends SimpleDatabaseDefinition {

    // /////////////////////////////////////////////////////
    // Protected Constants
    // /////////////////////////////////////////////////////

    /**
     * The version number of the database.
     */
    public static final int VERSION = 1;

    /**
     * The name of the database definition file.
     */
    public static final String FILE_NAME = "mobolizeDb.db";

    /**
     * The name of the database.
     */
    public static final String DATABASE_NAME = "account";

    /**
     * The name of the account table.
     */
    public static final String TABLE_NAME = "account";

    /**
     * These are the column names written into the schema. COLUMN_ACCOUNT_TEMPLATE maps to
     * is_template and COLUMN_ACCOUNT_TEMPLATE_UID maps to template_uid, so those constant names
     * differ from their columns.
     */
    public static final String COLUMN_OID = "oid";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_CACHE_MAX = "cache_max";
    public static final String COLUMN_ENABLED = "enabled";
    public static final String COLUMN_UID = "uid";
    public static final String COLUMN_APP_TYPE = "app_type";
    public static final String COLUMN_APP_TYPE_FORCE = "app_type_force";
    public static final String COLUMN_SITE_CONFIG_OID = "site_config_oid";
    public static final String COLUMN_SERVER_OID = "server_oid";
    public static final String COLUMN_CACHE_SIZE = "cache_size";
    public static final String COLUMN_MMC_CONFIRMED = "mmc_confirmed";
    public static final String COLUMN_SITE_CONFIG_URL = "site_config_url";
    public static final String COLUMN_ACCOUNT_TEMPLATE = "is_template";
    public static final String COLUMN_ACCOUNT_TEMPLATE_UID = "template_uid";
    public static final String COLUMN_IS_URL_REGEX = "is_url_regex";

    /**
     * Table definitions
     */
    private static final TableDefinition[] TABLES = new TableDefinition[] {
            new AccountManagerDatabaseDefinition.AccountTableDefinition() };

    /**
     * Column definitions
     */
    public static ColumnDefinition[] COLUMN_DEFINITIONS() {
        // A new array is built on every call, so no caller can change a shared copy. oid is the
        // autoincrement primary key, and uid is the only other column declared not null. Columns
        // such as enabled, mmc_confirmed and is_url_regex are stored as INTEGER.
        return new ColumnDefinition[] {
                new ColumnDefinition(COLUMN_OID, ColumnType.INTEGER, "primary key autoincrement"),
                new ColumnDefinition(COLUMN_URL, ColumnType.TEXT, "null"),
                new ColumnDefinition(COLUMN_CACHE_MAX, ColumnType.INTEGER, "null"),
                new ColumnDefinition(COLUMN_ENABLED, ColumnType.INTEGER, "null"),
                new ColumnDefinition(COLUMN_UID, ColumnType.INTEGER, "not null"),
                new ColumnDefinition(COLUMN_APP_TYPE, ColumnType.TEXT, "null"),
                new ColumnDefinition(COLUMN_APP_TYPE_FORCE, ColumnType.TEXT, "null"),
                new ColumnDefinition(COLUMN_SITE_CONFIG_OID, ColumnType.INTEGER, "null"),
                new ColumnDefinition(COLUMN_SERVER_OID, ColumnType.INTEGER, "null"),
                new ColumnDefinition(COLUMN_CACHE_SIZE, ColumnType.INTEGER, "null"),
                new ColumnDefinition(COLUMN_MMC_CONFIRMED, ColumnType.INTEGER, "null"),
                new ColumnDefinition(COLUMN_SITE_CONFIG_URL, ColumnType.TEXT, "null"),
                new ColumnDefinition(COLUMN_ACCOUNT_TEMPLATE, ColumnType.INTEGER, "null"),
                new ColumnDefinition(COLUMN_ACCOUNT_TEMPLATE_UID, ColumnType.INTEGER, "null"),
                new ColumnDefinition(COLUMN_IS_URL_REGEX, ColumnType.INTEGER, "null") };
    }

    // /////////////////////////////////////////////////////
    // Constructor
    // /////////////////////////////////////////////////////

    public AccountManagerDatabaseDefinition() {
        // TABLES is built when the class initialises. Its AccountTableDefinition reads the column
        // name constants, which are compile-time constants and so already hold their values at
        // that point.
        super(DATABASE_NAME, FILE_NAME, VERSION, TABLES);
    }

    // /////////////////////////////////////////////////////
    // Abstract implementations
    // /////////////////////////////////////////////////////
    @Override
    public void upgrade(final Database db, final int from, final int to) throws SQLException {
    }

    /**
     * Table definition for the account table, pairing TABLE_NAME with a fresh column array from
     * COLUMN_DEFINITIONS.
     */
    static class AccountTableDefinition extends TableDefinition {
        // /////////////////////////////////////////////////////
        // Constructor
        // /////////////////////////////////////////////////////

        public AccountTableDefinition() {
            super(TABLE_NAME, COLUMN_DEFINITIONS());
        }
    }

}
