/*
 * Defines one column of a table schema, and its toString gives the text a create-table statement
 * uses for that column.
 */
package com.velledex.common.db.schema;

public class ColumnDefinition
{
    public static enum ColumnType
    {
        INTEGER("integer"),
        TEXT("text"),
        REAL("real"),
        FOREIGN_KEY("foreign key");

        /**
         * The SQL keyword written into the column definition.
         */
        public final String sqlName;

        ColumnType(String name)
        {
            this.sqlName = name;
        }
    }

    public final String name;
    public final ColumnType type;

    private final String constraint;

    public ColumnDefinition(String name, ColumnType type, String constraint)
    {
        // Name and type are required; a null constraint is allowed.
        if (name == null || type == null)
            throw new IllegalStateException("Invalid null value, name=" + name + " type=" + type);

        this.name = name;
        this.type = type;
        this.constraint = constraint;
    }

    @Override
    public String toString()
    {
        // For example, "domain", TEXT and "not null" give "domain text not null"; a null
        // constraint leaves a trailing space.
        return name + " " +
                type.sqlName + " " +
                (constraint == null ? "" : constraint);
    }
}
