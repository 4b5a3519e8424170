package com.velledex.common.cache.impl;

import com.velledex.common.db.query.Database;
import com.velledex.common.db.schema.TableDefinition;
import com.velledex.common.db.schema.tables.AccountSortedFileListTable;
import com.velledex.common.db.schema.tables.SettingsTable;

import java.sql.SQLException;

/**
 * Schema of the cache-usage database file: the files each account holds in the disk cache, and
 * the settings of the consistency check.
 */
public final class CacheUsageDatabase extends SimpleDatabaseDefinition
{
    /**
     * The tables listed here are the tables the schema creates.
     */
    private static final TableDefinition[] TABLES =
        new TableDefinition[]{
            new AccountSortedFileListTable(),
            new SettingsTable()
        };

    public CacheUsageDatabase()
    {
        // Schema name, file name and version 1. Raising the version makes upgrade() below run with
        // the old and new numbers, so it then needs real steps.
        super("CacheUsage", "cacheusage.db", 1, TABLES);
    }

    /**
     * Version 1 is the only version: there is nothing to upgrade yet.
     */
    @Override
    public void upgrade(final Database database, final int oldVersion, final int newVersion) throws SQLException
    {
    }
}
