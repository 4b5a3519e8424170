package com.velledex.common.storage.blacklist;

import com.velledex.common.db.schema.ColumnDefinition;
import com.velledex.common.db.schema.TableDefinition;

/**
 * How often each domain was seen, blocked or not, and when last.
 */
public final class BlacklistedDomainsSeenTable extends TableDefinition
{
    public BlacklistedDomainsSeenTable()
    {
        // No index on domain, so keeping one row per domain is up to the writer; is_blocked and
        // last_seen are stored as integers.
        super("blacklisted_domains_seen",
                new ColumnDefinition[]{
                        new ColumnDefinition("_id", ColumnDefinition.ColumnType.INTEGER, "primary key autoincrement"),
                        new ColumnDefinition("domain", ColumnDefinition.ColumnType.TEXT, "not null"),
                        new ColumnDefinition("is_blocked", ColumnDefinition.ColumnType.INTEGER, "not null"),
                        new ColumnDefinition("seen_count", ColumnDefinition.ColumnType.INTEGER, "not null"),
                        new ColumnDefinition("last_seen", ColumnDefinition.ColumnType.INTEGER, "not null")
                });
    }
}
