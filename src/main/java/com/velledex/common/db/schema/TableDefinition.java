/*
 * Holds a table name and its columns, and builds the create-table statement once when constructed.
 * Subclasses override getIndexes and getInitializations to add index and seed statements.
 */
package com.velledex.common.db.schema;

public class TableDefinition
{
    private final String tableName;
    private final ColumnDefinition[] columnDefinitions;
    private final String databaseCreationStatement;

    public TableDefinition(String name, ColumnDefinition[] columnDefinitions)
    {
        this.tableName = name;
        this.columnDefinitions = columnDefinitions;

        // Column texts are separated by commas with none after the last; for example, two columns
        // give "create table t(a integer ,b text not null);".
        StringBuilder creationSql = new StringBuilder("create table ").append(name).append("(");
        for (int rc = 0; rc < columnDefinitions.length; ++rc)
        {
            creationSql.append(columnDefinitions[rc].toString());
            if (rc != (columnDefinitions.length - 1))
                creationSql.append(",");
        }
        creationSql.append(");");

        // Built once, so the statement does not pick up later changes to the array's entries.
        databaseCreationStatement = creationSql.toString();
    }

    public String getTableName()
    { return tableName; }

    public ColumnDefinition[] getColumnDefinitions()
    { return columnDefinitions; }

    @Override
    public String toString()
    { return databaseCreationStatement; }

    /**
     * Null here means the table declares no indexes; subclasses with indexes return their own
     * array.
     */
    public String[] getIndexes()
    { return null; }

    /**
     * Null here means the table declares no seed statements.
     */
    public String[] getInitializations()
    { return null; }
}
