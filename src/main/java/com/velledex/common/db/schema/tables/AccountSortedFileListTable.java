/*
 * Describes the account_sorted_file_list table: a row per file of an account, with a lookup key,
 * file size and file timestamp. The constructor's column list becomes the create-table statement,
 * and getIndexes returns the index statements that go with it.
 */
package com.velledex.common.db.schema.tables;

import com.velledex.common.db.schema.ColumnDefinition;
import com.velledex.common.db.schema.TableDefinition;

public final class AccountSortedFileListTable extends TableDefinition
{
    @Override
    public final String[] getIndexes()
    { return indexes; }

    /**
     * The two composite indexes lead with acct_uid, so a single account's rows can be searched by
     * file timestamp or by lookup key.
     */
    public static final String[] indexes = new String[]
    {
            "create index idx_account_sorted_file_list_acct_uid on account_sorted_file_list(acct_uid)",
            "create index idx_account_sorted_file_list_acct_uid_file_timestamp on account_sorted_file_list(acct_uid,file_timestamp)",
            "create index idx_account_sorted_file_list_acct_uid_lookup_key on account_sorted_file_list(acct_uid,lookup_key)"
    };

    public AccountSortedFileListTable()
    {
        // Every column apart from the autoincrement id is declared not null, so a row needs the
        // account, key, size and timestamp all present.
        super("account_sorted_file_list",
                new ColumnDefinition[]{
                        new ColumnDefinition("id", ColumnDefinition.ColumnType.INTEGER, "primary key autoincrement"),
                        new ColumnDefinition("acct_uid", ColumnDefinition.ColumnType.INTEGER, "not null"),
                        new ColumnDefinition("lookup_key", ColumnDefinition.ColumnType.TEXT, "not null"),
                        new ColumnDefinition("file_size", ColumnDefinition.ColumnType.INTEGER, "not null"),
                        new ColumnDefinition("file_timestamp", ColumnDefinition.ColumnType.INTEGER, "not null")
                });
    }
}
