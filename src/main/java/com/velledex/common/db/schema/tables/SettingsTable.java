/*
 * Describes the settings table of text name and value pairs, with an index on the setting name and
 * a seed row for a consistency-check time.
 */
package com.velledex.common.db.schema.tables;

import com.velledex.common.db.schema.ColumnDefinition;
import com.velledex.common.db.schema.TableDefinition;

public final class SettingsTable extends TableDefinition
{
    @Override
    public final String[] getIndexes()
    { return indexes; }

    @Override
    public final String[] getInitializations()
    { return initializations; }

    public static final String[] indexes = new String[]
    {
        "create index idx_settings_setting on settings(setting)"
    };

    /**
     * Seeds last_consistency_check_time with the text '0', since value is a text column.
     */
    public static final String[] initializations = new String[]
    {
        "insert into settings (setting,value) values ('last_consistency_check_time', '0')"
    };

    public SettingsTable()
    {
        // Both setting and value are text and not null, so numeric settings are stored as strings.
        super("settings",
                new ColumnDefinition[]{
                        new ColumnDefinition("id", ColumnDefinition.ColumnType.INTEGER, "primary key autoincrement"),
                        new ColumnDefinition("setting", ColumnDefinition.ColumnType.TEXT, "not null"),
                        new ColumnDefinition("value", ColumnDefinition.ColumnType.TEXT, "not null")
                });
    }
}
