/*
 * A column entry that renders as a foreign-key clause tying a column to a column of another table.
 */
package com.velledex.common.db.schema;

public final class ForeignKeyColumn extends ColumnDefinition
{
    public final String referencedTable;
    public final String referencedColumn;

    public ForeignKeyColumn(String columnName, String referencedTable, String referencedColumn)
    {
        // The column is always typed FOREIGN_KEY with no constraint, because toString writes the
        // whole clause itself.
        super(columnName, ColumnType.FOREIGN_KEY, null);

        if (type != ColumnType.FOREIGN_KEY)
            throw new IllegalStateException("Invalid data type, type=" + type.sqlName);

        this.referencedTable = referencedTable;
        this.referencedColumn = referencedColumn;
    }

    @Override
    public final String toString()
    {
        // For example, column acct_uid, table t and column id give "foreign key(acct_uid)
        // references t(id)".
        return (type.sqlName + "(" + name + ") references " + referencedTable + "(" + referencedColumn + ")");
    }
}
