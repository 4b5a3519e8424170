/*
 * Describes the daily_domain_statistic table: a row per domain holding a count of bytes from
 * cache, a timestamp and an optional connection type. The inherited constructor turns the column
 * list into a create-table statement, and getIndexes hands the index statements to whatever builds
 * the schema.
 */
package com.velledex.common.database.schema;

import com.velledex.common.db.schema.ColumnDefinition;
import com.velledex.common.db.schema.TableDefinition;

public final class DailyDomainStatisticTable extends TableDefinition
{
    @Override
    public final String[] getIndexes()
    { return indexes; }

    /**
     * Each of the four columns is indexed on its own, not in combination.
     */
    public static final String[] indexes = new String[]
    {
            "create index idx_daily_domain_statistic_domain on daily_domain_statistic(domain)",
            "create index idx_daily_domain_statistic_timestamp on daily_domain_statistic(timestamp)",
            "create index idx_daily_domain_statistic_connection_type on daily_domain_statistic(connection_type)",
            "create index idx_daily_domain_statistic_bytes_from_cache on daily_domain_statistic(bytes_from_cache)"
    };

    public DailyDomainStatisticTable()
    {
        // Every column except connection_type is not null.
        super("daily_domain_statistic",
                new ColumnDefinition[]{
                        new ColumnDefinition("_id", ColumnDefinition.ColumnType.INTEGER, "primary key autoincrement"),
                        new ColumnDefinition("domain", ColumnDefinition.ColumnType.TEXT, "not null"),
                        new ColumnDefinition("bytes_from_cache", ColumnDefinition.ColumnType.INTEGER, "not null"),
                        new ColumnDefinition("timestamp", ColumnDefinition.ColumnType.INTEGER, "not null"),
                        new ColumnDefinition("connection_type", ColumnDefinition.ColumnType.INTEGER, "null")
                });
    }
}
