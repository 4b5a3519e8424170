/*
 * Describes the monthly_statistics table: getColumns lists the columns, and the constructor hands
 * them with the table name to UserStatisticsTable. getIndexes is overridden to report no index
 * statements by returning null. Many column names match those in domain_statistic, but rows here
 * are keyed by referer_domain and there are no last_post_ or update_date columns.
 */
package com.velledex.common.database.schema;

import com.velledex.common.db.schema.ColumnDefinition;
import com.velledex.common.db.schema.ColumnDefinition.ColumnType;

/**
 * The class is final and its getIndexes is also final, so subclassing cannot change this table's
 * index behaviour.
 */
public final class MonthlyStatisticsTable extends UserStatisticsTable {

    /**
     * Returns a new array on every call, and _id is the only key column.
     */
    public static ColumnDefinition[] getColumns() {
        // Nullability differs from the same-named columns in domain_statistic. stat_source,
        // active_network and doubletap_winners are "not null" here but "null" there, so a null
        // read from that table cannot be inserted into these three columns as is.
        return new ColumnDefinition[] {
                new ColumnDefinition( "_id",                 ColumnType.INTEGER,  "primary key autoincrement"),
                new ColumnDefinition("referer_domain",       ColumnType.TEXT,     "not null"),
                new ColumnDefinition("stat_source",          ColumnType.TEXT,     "not null"),
                new ColumnDefinition("optimization_level",   ColumnType.INTEGER,  "not null"),
                new ColumnDefinition("server_region_host",   ColumnType.TEXT,     "null"),
                new ColumnDefinition("server_region_port",   ColumnType.INTEGER,  "not null"),
                new ColumnDefinition("bytes_from_cache_total", ColumnType.INTEGER,"not null"),
                new ColumnDefinition("bytes_total",          ColumnType.INTEGER,  "not null"),
                new ColumnDefinition("cached_request_time",  ColumnType.INTEGER,  "not null"),
                new ColumnDefinition("non_cached_request_time", ColumnType.INTEGER, "not null"),
                new ColumnDefinition("connection_type",           ColumnType.INTEGER,   "null"),
                new ColumnDefinition("create_date",          ColumnType.INTEGER,  "not null"),
                new ColumnDefinition("original_content_length_from_network", ColumnType.INTEGER,  "not null"),
                new ColumnDefinition("compressed_content_length_from_network", ColumnType.INTEGER,  "not null"),

                new ColumnDefinition("bytes_out_encrypted",                 ColumnType.INTEGER,  "not null"),
                new ColumnDefinition("bytes_in_encrypted",                  ColumnType.INTEGER,  "not null"),
                new ColumnDefinition("bytes_out_non_encrypted",             ColumnType.INTEGER,  "not null"),
                new ColumnDefinition("bytes_in_non_encrypted",              ColumnType.INTEGER,  "not null"),
                new ColumnDefinition("requests_throttled", ColumnType.INTEGER,  "not null"),
                new ColumnDefinition("video_savings", ColumnType.INTEGER,      "not null"),
                new ColumnDefinition("video_throttle_rate", ColumnType.INTEGER,      "null"),
                new ColumnDefinition("protection_level", ColumnType.INTEGER,      "not null"),
                new ColumnDefinition("requests_total", ColumnType.INTEGER,      "not null"),

                new ColumnDefinition("secured_wifi_session_count", ColumnType.INTEGER,      "not null"),
                new ColumnDefinition("unsecured_wifi_session_count", ColumnType.INTEGER,      "not null"),

                new ColumnDefinition("active_network", ColumnType.INTEGER, "not null"),
                new ColumnDefinition("doubletap_winners", ColumnType.INTEGER, "not null")
       };
    }

    /**
     * The table name is fixed as monthly_statistics, and the column list is rebuilt through
     * getColumns each time an instance is created.
     */
    public MonthlyStatisticsTable() {
        super("monthly_statistics",getColumns());
    }

    @Override
    public final String[] getIndexes() {
        // This returns null rather than an empty array, so code that iterates over the result of
        // getIndexes must check for null before looping for this table.
        return null;
    }
}
