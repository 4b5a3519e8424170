package com.velledex.common.storage.blacklist;

import com.velledex.common.db.schema.ColumnDefinition;
import com.velledex.common.db.schema.TableDefinition;

/**
 * Blacklisted domains, stored lower case, each with its category; a domain is listed once per
 * category (the DAO skips duplicates by the unique-constraint error).
 */
public final class BlacklistTable extends TableDefinition
{
    @Override
    public final String[] getIndexes()
    { return indexes; }

    /**
     * Inserting an existing domain and category fails on this index; under SQL rules null
     * categories never equal each other, so rows without a category are not kept unique by it.
     */
    public static final String[] indexes = new String[]
    {
            "create unique index idx_blacklist_domain_category on blacklist(domain,category)"
    };

    public BlacklistTable()
    {
        super("blacklist",
                new ColumnDefinition[]{
                        new ColumnDefinition("_id", ColumnDefinition.ColumnType.INTEGER, "primary key autoincrement"),
                        new ColumnDefinition("domain", ColumnDefinition.ColumnType.TEXT, "not null"),
                        new ColumnDefinition("category", ColumnDefinition.ColumnType.TEXT, "null")
                });
    }
}
