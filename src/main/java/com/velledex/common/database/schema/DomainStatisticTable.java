/*
 * Defines the domain_statistic table: a column list, three index statements and a grouped query
 * over the table, with the name and columns passed to the TableDefinition base through the
 * constructors. The no-argument constructor supplies the fixed table name and the full column
 * list. getIndexes returns the index statements, and those statements name domain_statistic
 * directly. TOP_DOMAINS_QUERY is built from the static COLUMNS array when the class is
 * initialised, and it takes one bound parameter, the row limit. BondingMode is a nested enum that
 * nothing else in this class refers to.
 */
package com.velledex.common.database.schema;

import org.apache.commons.lang3.StringUtils;
import com.velledex.common.db.schema.ColumnDefinition;
import com.velledex.common.db.schema.ColumnDefinition.ColumnType;
import com.velledex.common.db.schema.TableDefinition;

/**
 * Both constructors end in TableDefinition(name, columns). Callers of the two-argument form can
 * choose their own name and columns, but they still get the same getIndexes result as the default
 * table.
 */
public class DomainStatisticTable extends TableDefinition {
    /**
     * ordinal() gives 0 for WIFI_BONDING_DISABLED through 3 for LOADBALANCED_CELLULAR, so
     * reordering or inserting constants changes any value derived from ordinal().
     */
    public static enum BondingMode {
        WIFI_BONDING_DISABLED, WIFI_BONDING_ENABLED, DOUBLETAPPED_CELLULAR, LOADBALANCED_CELLULAR
    }

    /**
     * Each entry is a complete SQL statement that names domain_statistic and the columns domain,
     * requests_cachable and update_date explicitly. Renaming the table or any of these columns
     * means editing these strings as well. The first index covers domain, the column that
     * TOP_DOMAINS_QUERY groups by.
     */
    public static final String[] INDEXES = new String[] {
        "create index idx_domain_statistic_domain on domain_statistic(domain)",
        "create index idx_domain_statistic_requests_cachable on domain_statistic(requests_cachable)",
        "create index idx_domain_statistic_update_date on domain_statistic(update_date)"
    };

    /**
     * Returns the shared static array itself, not a copy, so a caller that writes into the
     * returned array changes the index list for every instance.
     */
    @Override
    public String[] getIndexes() {
        return INDEXES;
    }

    /**
     * Lets a caller pick any table name and column set, but getIndexes still yields the statements
     * for domain_statistic whatever name is given here.
     */
    public DomainStatisticTable(String name, ColumnDefinition[] columns) {
        super(name, columns);
    }

    /**
     * Builds a new ColumnDefinition array on every construction. Each entry gives a column name, a
     * ColumnType and a constraint string: "primary key autoincrement" for _id, and "null" or "not
     * null" for every other column.
     */
    public DomainStatisticTable() {
        // Many columns come in pairs: a plain column and a last_post_ column with the same type
        // and nullability, for example bytes_in_total with last_post_bytes_in_total, or
        // doubletap_winners with last_post_doubletap_winners (both "null"). Columns without a
        // last_post_ twin include domain, video_throttle_rate, signal_level, bond_mode,
        // protection_level, network_access_point_id and the date columns. The date columns are
        // stored as INTEGER.
        this("domain_statistic",
               new ColumnDefinition[] {
                    new ColumnDefinition("_id",                     ColumnType.INTEGER, "primary key autoincrement"),
                    new ColumnDefinition("domain",                  ColumnType.TEXT,    "not null"),
                    new ColumnDefinition("stat_source",             ColumnType.TEXT,    "null"),
                    new ColumnDefinition("stat_source_name",        ColumnType.TEXT,    "null"),
                    new ColumnDefinition("connection_type",         ColumnType.INTEGER, "null"),
                    new ColumnDefinition("connection_sub_type",     ColumnType.TEXT,    "not null"),
                    new ColumnDefinition("is_tunnelled",            ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("operating_mode",          ColumnType.TEXT,    "not null"),
                    new ColumnDefinition("is_domain_cached",        ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("optimization_level",      ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("server_region_host",      ColumnType.TEXT,    "null"),
                    new ColumnDefinition("server_region_port",      ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("bytes_in_total",          ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("bytes_in_cachable",       ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("bytes_out_total",         ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("bytes_out_cachable",      ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("bytes_out_from_cache",    ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("bytes_in_from_cache",     ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("requests_total",          ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("requests_cachable",       ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("responses_chunked_processed", ColumnType.INTEGER, "null"),
                    new ColumnDefinition("bytes_in_from_network_chunked_processed", ColumnType.INTEGER, "null"),
                    new ColumnDefinition("open_connections_count",  ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("open_connections_duration", ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("requests_served_from_cache", ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("duration_millis",         ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("duration_millis_from_cache", ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("video_throttle_rate",     ColumnType.INTEGER, "null"),
                    new ColumnDefinition("last_post_bytes_in_total",       ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("last_post_bytes_in_cachable",    ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("last_post_bytes_out_total",      ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("last_post_bytes_out_cachable",   ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("last_post_bytes_out_from_cache", ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("last_post_bytes_in_from_cache",  ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("last_post_requests_total",       ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("last_post_requests_cachable",    ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("last_post_responses_chunked_processed", ColumnType.INTEGER, "null"),
                    new ColumnDefinition("last_post_bytes_in_from_network_chunked_processed", ColumnType.INTEGER, "null"),
                    new ColumnDefinition("last_post_open_connections_count", ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("last_post_open_connections_duration", ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("last_post_requests_served_from_cache", ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("last_post_duration_millis",               ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("last_post_duration_millis_from_cache",    ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("create_date",             ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("update_date",             ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("post_to_mmc_date",        ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("attempt_post_to_mmc_date",ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("original_content_length_from_network", ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("compressed_content_length_from_network", ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("compressed_requests_total", ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("compressed_requests_larger_than_original", ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("last_post_original_content_length_from_network", ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("last_post_compressed_content_length_from_network", ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("last_post_compressed_requests_total", ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("last_post_compressed_requests_larger_than_original", ColumnType.INTEGER, "not null"),

                    new ColumnDefinition("bytes_out_encrypted", ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("bytes_in_encrypted", ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("bytes_out_non_encrypted", ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("bytes_in_non_encrypted", ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("last_post_bytes_out_encrypted", ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("last_post_bytes_in_encrypted", ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("last_post_bytes_out_non_encrypted", ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("last_post_bytes_in_non_encrypted", ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("requests_throttled", ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("video_savings", ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("last_post_requests_throttled", ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("last_post_video_savings", ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("protection_level", ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("forwarded_requests_total", ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("last_post_forwarded_requests_total", ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("network_access_point_id", ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("doubletapped_connections", ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("last_post_doubletapped_connections", ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("active_network", ColumnType.INTEGER, "null"),
                    new ColumnDefinition("doubletap_winners", ColumnType.INTEGER, "null"),
                    new ColumnDefinition("last_post_doubletap_winners", ColumnType.INTEGER, "null"),
                    new ColumnDefinition("signal_level", ColumnType.INTEGER, "null"),
                    new ColumnDefinition("bond_mode", ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("lb_threshold_diff", ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("last_post_lb_threshold_diff", ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("connections", ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("last_post_connections", ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("dt_switches", ColumnType.INTEGER, "not null"),
                    new ColumnDefinition("last_post_dt_switches", ColumnType.INTEGER, "not null")
               });
    }

    /**
     * This is the select list for TOP_DOMAINS_QUERY. Each aggregate is aliased back to the raw
     * column name, so a grouped row exposes bytes_out_total, bytes_in_total, bytes_out_from_cache
     * and update_date under the table's own names. max(update_date) yields the latest update among
     * a domain's rows. Java allows the trailing comma after the last element, and it adds no empty
     * entry.
     */
    private static final String[] COLUMNS = new String[] {
        "domain",
        "sum(bytes_out_total) as bytes_out_total",
        "sum(bytes_in_total) as bytes_in_total",
        "sum(bytes_out_from_cache) as bytes_out_from_cache",
        "max(update_date) as update_date",
    };

    /**
     * StringUtils.join puts ", " between the five COLUMNS entries, giving "SELECT domain,
     * sum(bytes_out_total) as bytes_out_total, ..., max(update_date) as update_date FROM
     * domain_statistic GROUP BY domain ...". The sort key, SUM(bytes_in_cachable), is not in the
     * select list. For example, rows (a, 10), (a, 30) and (b, 25) of domain and bytes_in_cachable
     * put a (40) before b (25), and with ? bound to 1 only a is returned.
     */
    public static final String TOP_DOMAINS_QUERY =
        "SELECT "+ StringUtils.join(COLUMNS, ", ") +
        " FROM domain_statistic GROUP BY domain ORDER BY SUM(bytes_in_cachable) desc LIMIT ?";

}
