package com.velledex.common.storage.blacklist;

import com.velledex.common.db.schema.ColumnDefinition;
import com.velledex.common.db.schema.TableDefinition;

/**
 * Count of blocked items per day; block_date is the start of the day in milliseconds.
 */
public final class BlockedItemsTable extends TableDefinition
{
    public BlockedItemsTable()
    {
        // block_date has no unique index, so one row per day holds only if every writer rounds the
        // time down to the day's start.
        super("blocked_items",
                new ColumnDefinition[]{
                        new ColumnDefinition("_id", ColumnDefinition.ColumnType.INTEGER, "primary key autoincrement"),
                        new ColumnDefinition("block_date", ColumnDefinition.ColumnType.INTEGER, "not null"),
                        new ColumnDefinition("block_count", ColumnDefinition.ColumnType.INTEGER, "not null")
                });
    }
}
