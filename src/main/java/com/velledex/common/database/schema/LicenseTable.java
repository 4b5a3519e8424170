/*
 * Describes the licenses table as a list of column definitions and passes that list, with the
 * table name, to the TableDefinition base. The static getColumns can be called without building a
 * table, and the constructor relies on it.
 */
package com.velledex.common.database.schema;

import com.velledex.common.db.schema.ColumnDefinition;
import com.velledex.common.db.schema.ColumnDefinition.ColumnType;
import com.velledex.common.db.schema.TableDefinition;

public final class LicenseTable extends TableDefinition {
    /**
     * Builds a fresh array of new ColumnDefinition objects on every call, so a caller can change
     * the result without affecting the table or later calls.
     */
    public static ColumnDefinition[] getColumns() {
        // product_price and license_duration are stored as TEXT, while the dates and
        // trial_period_ms are INTEGER. license_expiration_date and cancelled_date are "not null",
        // so every row must carry a value for both, even for a license that has not been
        // cancelled.
        return new ColumnDefinition[] {
                new ColumnDefinition("_id",                    ColumnType.INTEGER, "primary key autoincrement"),
                new ColumnDefinition("product_id",             ColumnType.TEXT,    "not null"),
                new ColumnDefinition("license_id",             ColumnType.TEXT,    "not null"),
                new ColumnDefinition("license_type",           ColumnType.TEXT,    "not null"),
                new ColumnDefinition("license_duration",       ColumnType.TEXT,    "not null"),
                new ColumnDefinition("license_name",           ColumnType.TEXT,    "not null"),
                new ColumnDefinition("short_description",      ColumnType.TEXT,    "null"),
                new ColumnDefinition("long_description",       ColumnType.TEXT,    "null"),
                new ColumnDefinition("purchase_button_text_inactive",       ColumnType.TEXT,    "null"),
                new ColumnDefinition("purchase_button_text_active",         ColumnType.TEXT,    "null"),
                new ColumnDefinition("product_price",          ColumnType.TEXT,    "not null"),
                new ColumnDefinition("license_level",          ColumnType.INTEGER, "not null"),
                new ColumnDefinition("available_for_purchase", ColumnType.INTEGER, "not null"),
                new ColumnDefinition("license_expiration_date",ColumnType.INTEGER, "not null"),
                new ColumnDefinition("cancelled_date",         ColumnType.INTEGER, "not null"),
                new ColumnDefinition("create_date",            ColumnType.INTEGER, "not null"),
                new ColumnDefinition("update_date",            ColumnType.INTEGER, "not null"),
                // Billing Data
                new ColumnDefinition("boku_service_id",        ColumnType.TEXT,    "null"),
                new ColumnDefinition("product_billing",        ColumnType.TEXT,    "not null"),

                new ColumnDefinition("promo_text_1",           ColumnType.TEXT,    "null"),
                new ColumnDefinition("display_sequence",       ColumnType.INTEGER, "null"),

                new ColumnDefinition("provider_enabled",       ColumnType.INTEGER, "null"),
                new ColumnDefinition("trial_period_ms",        ColumnType.INTEGER, "null"),
                new ColumnDefinition("mmc_purchase_report",    ColumnType.INTEGER, "null"),
                new ColumnDefinition("last_provider_expiration", ColumnType.INTEGER, "null")
        };
    }

    /**
     * Fixes the table name as licenses. This class does not override getIndexes, unlike
     * DomainStatisticTable, so it gets whatever TableDefinition returns.
     */
    public LicenseTable() {
        super("licenses", getColumns());
    }
}
