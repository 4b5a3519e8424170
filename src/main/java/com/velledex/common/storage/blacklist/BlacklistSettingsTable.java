package com.velledex.common.storage.blacklist;

import com.velledex.common.db.schema.ColumnDefinition;
import com.velledex.common.db.schema.TableDefinition;

/**
 * Name/value settings of the blacklist: the installed version and the file being worked on. The
 * rows are seeded at creation, since the DAO only updates them.
 */
public final class BlacklistSettingsTable extends TableDefinition
{
    @Override
    public final String[] getInitializations()
    { return initializations; }

    /**
     * Every setting needs its row here, since an update by name changes nothing when no row
     * exists; values start as '' and '0' because value is not null.
     */
    public static final String[] initializations = new String[]
    {
            "insert into blacklist_settings (name,value) values ('installed_version', '')",
            "insert into blacklist_settings (name,value) values ('working_file_name', '')",
            "insert into blacklist_settings (name,value) values ('working_file_position', '0')"
    };

    public BlacklistSettingsTable()
    {
        super("blacklist_settings",
                new ColumnDefinition[]{
                        new ColumnDefinition("_id", ColumnDefinition.ColumnType.INTEGER, "primary key autoincrement"),
                        new ColumnDefinition("name", ColumnDefinition.ColumnType.TEXT, "not null"),
                        new ColumnDefinition("value", ColumnDefinition.ColumnType.TEXT, "not null")
                });
    }
}
