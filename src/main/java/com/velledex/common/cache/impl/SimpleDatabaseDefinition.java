/*
 * Describes a database by name, filename, version and a fixed list of table definitions, and runs
 * schema work on a Database connection. createTables creates each table in list order, running its
 * create statement, then its indexes, then its initialization statements inside a single
 * database.execute callback per table. isValid checks every column of every table through
 * doesColumnExist. That method probes the table with a one-row select and, when the column is not
 * seen, tries to add it with alter table, so a validation pass can change the schema. dropTables
 * removes each listed table and logs failures without stopping.
 */
package com.velledex.common.cache.impl;

import com.velledex.common.cache3.Refreshable;
import com.velledex.common.db.query.CursorMapper;
import com.velledex.common.db.query.Database;
import com.velledex.common.db.query.RowCursor;
import com.velledex.common.db.schema.ColumnDefinition;
import com.velledex.common.db.schema.ForeignKeyColumn;
import com.velledex.common.db.schema.TableDefinition;
import com.velledex.core.logging.LoggerFactory2;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

public abstract class SimpleDatabaseDefinition
implements DatabaseSchema
{
    /**
     * Protected so that subclasses log through the same logger, which is named by the simple class
     * name.
     */
    protected static final Logger LOGGER = LoggerFactory2.INSTANCE.getLogger(SimpleDatabaseDefinition.class
            .getSimpleName());
    /**
     * Substring looked for in SQLException messages from alter table; a match means the column
     * already exists and counts as present.
     */
    public static final String ERROR_DUPLICATE_COLUMN = "duplicate column";

    private final String databaseName;
    private final String databaseFilename;
    private final int databaseVersion;
    private final List<TableDefinition> databaseTables;


    public SimpleDatabaseDefinition(final String databaseName,
                                    final String databaseFilename,
                                    final int databaseVersion,
                                    final TableDefinition[] tables)
    {
        this.databaseName = databaseName;
        this.databaseFilename = databaseFilename;
        this.databaseVersion = databaseVersion;
        // The array is cloned so that later changes to the caller's array do not reach this list,
        // and the list is wrapped so that callers of getTableDefinitions cannot modify it.
        databaseTables = Collections.unmodifiableList(Arrays.asList(tables.clone()));
    }


    @Override
    public final String getDatabaseName()
    {
        return databaseName;
    }


    @Override
    public final String getDatabaseFilename()
    {
        return databaseFilename;
    }


    @Override
    public final int getDatabaseVersion()
    {
        return databaseVersion;
    }


    /**
     * @return definitions for all the tables in this database
     */
    public List<TableDefinition> getTableDefinitions()
    {
        return databaseTables;
    }


    /**
     * Create all tables in this database.
     * 
     * @param database
     *            A {@link Database} connection.
     * @throws SQLException
     */
    @Override
    public void createTables(final Database database)
            throws SQLException
    {
        // Each table is created by its own call, so a failure stops the loop and later tables are
        // not created.
        for (final TableDefinition table : getTableDefinitions())
        {
            createTable(database, table);
        }
    }


    /**
     * Create a specific table in this database.
     * 
     * @param database
     *            A {@link Database} connection.
     * @param table
     *            The table to be created.
     * @throws SQLException
     */
    public void createTable(final Database database,
                            final TableDefinition table)
            throws SQLException
    {
        // All statements for one table run inside one Refreshable handed to database.execute, and
        // an SQLException from any of them propagates out.
        database.execute(new Refreshable()
        {
            @Override
            public final void refresh()
                    throws SQLException
            {
                // The table definition's toString text is run as the create statement; it comes
                // first because the index and initialization statements refer to the table.
                database.execSql(table.toString());

                // A null index or initialization array is skipped rather than treated as an error.
                if (table.getIndexes() != null)
                {
                    for (final String index : table.getIndexes())
                    {
                        database.execSql(index);
                    }
                }

                if (table.getInitializations() != null)
                {
                    for (final String initialization : table.getInitializations())
                    {
                        database.execSql(initialization);
                    }
                }
            }
        });
    }


    /**
     * This method will validate all the tables in this database are well-formed and as expected.
     */
    @Override
    public boolean isValid(final Database database)
    {
        boolean isDatabaseValid = true;

        for (final TableDefinition table : getTableDefinitions())
        {
            // Every column is checked even after one fails, so a single pass logs and tries to add
            // all missing columns of the table.
            Boolean isTableValid = Boolean.TRUE;
            final List<ColumnDefinition> tableColumns = Arrays.asList(table.getColumnDefinitions());
            for (final ColumnDefinition tableColumn : tableColumns)
            {
                if (!doesColumnExist(database, table, tableColumn))
                {
                    LOGGER.warn("SimpleSQLDatabaseDefinition.isValid() {} table does NOT contain column: {} ",
                                table.getTableName(),
                                tableColumn.name);
                    isTableValid = Boolean.FALSE;
                }
            }
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("SimpleSQLDatabaseDefinition.isValid() Table: {} = {}",
                             table.getTableName(),
                             isTableValid ? "Valid" : "Invalid");
            }
            // Once any table is invalid, the result stays false for the rest of the loop.
            isDatabaseValid &= isTableValid;
        }

        return isDatabaseValid;
    }


    /**
     * Drop all tables in this database. Caution: This will delete all existing data!
     */
    @Override
    public void dropTables(final Database database)
    {
        // Failures are caught per table, so one failed drop does not stop the others and no
        // SQLException reaches the caller.
        for (final TableDefinition table : getTableDefinitions())
        {
            try
            {
                database.execSql("DROP TABLE IF EXISTS " + table.getTableName());
                if (LOGGER.isDebugEnabled()) LOGGER.debug("dropTables() Table dropped successfully {}",
                                                          table.getTableName());
            } catch (final SQLException e)
            {
                LOGGER.error("dropTables() table drop error", e);
            }
        }
    }


    /**
     * Check for the existence of a column in a table.
     * 
     * @param database
     *            A {@link Database} connection.
     * @param table
     *            The table to be validated.
     * @param column
     *            The column to be checked for existence.
     * @return True if the column exists in the table, false otherwise.
     */
    private boolean doesColumnExist(final Database database,
                                    final TableDefinition table,
                                    final ColumnDefinition column)
    {
        try
        {
            // Reads at most the first row, and the mapper checks whether the result has a column
            // with this name. Errors whose message contains "No result from query" are not logged,
            // and every failed or negative probe falls through to the alter table attempt below.
            Boolean isColumnPresent = database.rawQuery("SELECT * FROM " + table.getTableName() + " LIMIT 0,1",
                                                        new CursorMapper()
                                                        {
                                                            @Override
                                                            public final Object map(RowCursor row)
                                                                    throws SQLException
                                                            {
                                                                return Boolean.valueOf(row.getColumnIndex(column.name) != -1);

                                                            }
                                                        });

            if (isColumnPresent)
            {
                return true;
            }
        } catch (Exception e)
        {
            if (!e.getMessage().contains("No result from query"))
            {
                LOGGER.error("doesColumnExist() " + table.getTableName() +
                             " error querying for column: " +
                             column.name,
                             e);
            }
        }

        // The column was not found, so try to add it to the table
        if (column instanceof ForeignKeyColumn)
        {
            // Foreign key columns repeat the same probe but are added with a fixed integer type
            // instead of column.type.
            final ForeignKeyColumn foreignKey = (ForeignKeyColumn) column;

            try
            {
                Boolean isForeignKeyColumnPresent = database.rawQuery("SELECT * FROM " +
                                                                              table.getTableName() +
                                                                              " LIMIT 0,1",
                                                                      new CursorMapper()
                                                                      {
                                                                          @Override
                                                                          public final Object map(RowCursor row)
                                                                                  throws SQLException
                                                                          {
                                                                              return Boolean.valueOf(row.getColumnIndex(column.name) !=
                                                                                         -1);
                                                                          }
                                                                      });
                if (isForeignKeyColumnPresent)
                {
                    return true;
                }
            } catch (Exception e)
            {
                if (!e.getMessage().contains("No result from query"))
                {
                    LOGGER.error("doesColumnExist() " + table.getTableName() +
                                 " error querying for Foreign Key column: " +
                                 column.name,
                                 e);
                }
            }

            // This alters the table being validated, adding the foreign key column as a nullable
            // integer.
            final String foreignKeyManualAlterTableStatement = "alter table " +
                                                               table.getTableName() +
                                                               " add column " +
                                                               column.name +
                                                               " integer null";
            try
            {
                database.execSql(foreignKeyManualAlterTableStatement);
                // As in the plain-column branch below, success returns false, so the table is
                // reported invalid on this pass.
                return false;
            } catch (SQLException e)
            {
                // A duplicate column error means the column was there after all, so true is
                // returned. Any other error is logged and reported as missing.
                if (e.getMessage().contains(ERROR_DUPLICATE_COLUMN))
                {
                    return true;
                } else
                {
                    LOGGER.error("doesColumnExist() Error executing the following statement: " +
                                 foreignKeyManualAlterTableStatement,
                                 e);
                    return false;
                }
            }
        } else
        {
            // Built from the column's SQL type name; for example, a column "size" whose type
            // sqlName is "integer" on table "t" gives "alter table t add column size integer
            // null".
            final String manualTableAlterValue = "alter table " +
                                                 table.getTableName() +
                                                 " add column " +
                                                 column.name +
                                                 " " +
                                                 column.type.sqlName +
                                                 " null";
            try
            {
                database.execSql(manualTableAlterValue);
                if (LOGGER.isDebugEnabled()) LOGGER.debug("doesColumnExist() Altering table with new column was missing: " +
                                                          manualTableAlterValue);
                // On a later isValid call, either the probe finds the added column or the alter
                // table fails with the duplicate column error, and both return true.
                return false;
            } catch (SQLException e1)
            {
                // Mirrors the foreign key branch: a duplicate column counts as present, and other
                // failures are logged and reported as missing.
                if (e1.getMessage().contains(ERROR_DUPLICATE_COLUMN))
                {
                    return true;
                } else
                {
                    LOGGER.error("doesColumnExist() Error executing the following statement: " +
                                 manualTableAlterValue,
                                 e1);
                    return false;
                }
            }
        }
    }
}
