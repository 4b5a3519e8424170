/*
 * Declares the DomainBlacklist database file at schema version 5 with its four tables, and
 * migrates older files. upgrade runs its steps in order inside a Refreshable passed to
 * database.execute. A file below version 3 has every table dropped and the full schema recreated,
 * then returns early. From version 3 or 4, each missing table is added in turn.
 */
package com.velledex.common.cache.impl;

import com.velledex.common.cache3.Refreshable;
import com.velledex.common.db.schema.TableDefinition;
import com.velledex.common.storage.blacklist.BlacklistSettingsTable;
import com.velledex.common.storage.blacklist.BlacklistTable;
import com.velledex.common.storage.blacklist.BlacklistedDomainsSeenTable;
import com.velledex.common.storage.blacklist.BlockedItemsTable;
import com.velledex.common.db.query.Database;

import java.sql.SQLException;

public final class DomainBlacklistDatabase extends SimpleDatabaseDefinition
{
  private static final TableDefinition[] TABLES =
    new TableDefinition[]{
      new BlacklistTable(),
      new BlacklistSettingsTable(),
      new BlockedItemsTable(),
      new BlacklistedDomainsSeenTable()
    };

  public DomainBlacklistDatabase()
  {
    // Sets the database name, file name and schema version 5; TABLES is the table set that the
    // version 2 and 3 steps drop and createTables rebuilds.
    super("DomainBlacklist", "domainblacklist.db", 5, TABLES);
  }

  @Override
  public void upgrade(final Database database, final int oldVersion, final int newVersion) throws SQLException
  {
    database.execute(new Refreshable()
    {
      @Override
      public void refresh() throws SQLException
      {
        // The version 2 and version 3 branches do the same work: a version 1 file takes the first
        // and a version 2 file takes the second.
        if(oldVersion < 2)
        {
          LOGGER.warn("Applying DB version 2 upgrade");
          for(final TableDefinition tableDefinition : TABLES)
          {
            try
            {
              database.execSql("drop table if exists " + tableDefinition.getTableName());
            }
            catch(final SQLException e)
            {
              // The failure is logged with the table definition and rethrown, so the remaining
              // steps do not run.
              LOGGER.error("Error executing statement: " + tableDefinition.toString(), e);
              throw e;
            }
          }
          createTables(database);
          // Returning skips the later steps, because createTables has already built blocked_items
          // and the seen table.
          return;
        }
        if(oldVersion < 3)
        {
          LOGGER.warn("Applying DB version 3 upgrade");
          for(final TableDefinition tableDefinition : TABLES)
          {
            try
            {
              database.execSql("drop table if exists " + tableDefinition.getTableName());
            }
            catch(final SQLException e)
            {
              LOGGER.error("Error executing statement: " + tableDefinition.toString(), e);
              throw e;
            }
          }
          createTables(database);
          return;
        }
        // These steps fall through, so a version 3 file gains both tables and a version 4 file
        // gains only the seen table.
        if(oldVersion < 4)
        {
          LOGGER.warn("Applying DB version 4 upgrade");
          createTable(database, new BlockedItemsTable());
        }
        if(oldVersion < 5)
        {
          LOGGER.warn("Applying DB version 5 upgrade");
          createTable(database, new BlacklistedDomainsSeenTable());
        }
      }
    });

  }
}
