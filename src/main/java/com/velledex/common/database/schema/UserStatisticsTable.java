/*
 * Describes the user_statistics table of per-referer-domain traffic, cache, timing, throttling and
 * Wi-Fi session figures, and supplies six single-column indexes through getIndexes. It extends
 * DomainStatisticTable and, unlike the other tables here, is not final. The second constructor
 * lets a caller pass its own table name and columns, and the public static createColumns can
 * provide that column array.
 */
package com.velledex.common.database.schema;

import com.velledex.common.db.schema.ColumnDefinition;
import com.velledex.common.db.schema.ColumnDefinition.ColumnType;

public class UserStatisticsTable extends DomainStatisticTable {

	/**
	 * Each statement names user_statistics directly, so getIndexes targets that table even when
	 * the second constructor was given another name.
	 */
	public static final String[] indexes = {
			"create index idx_user_statistics_referer_domain on user_statistics(referer_domain)",
			"create index idx_user_statistics_create_date on user_statistics(create_date)",
			"create index id_xuser_statistics_bytes_in_encrypted on user_statistics(bytes_in_encrypted)",
			"create index id_xuser_statistics_bytes_out_encrypted on user_statistics(bytes_out_encrypted)",
			"create index id_xuser_statistics_bytes_in_non_encrypted on user_statistics(bytes_in_non_encrypted)",
			"create index id_xuser_statistics_bytes_out_non_encrypted on user_statistics(bytes_out_non_encrypted)" };

	public UserStatisticsTable() {
		super("user_statistics", createColumns());
	}

	/**
	 * Passes the name and columns straight to DomainStatisticTable without checking them.
	 */
	public UserStatisticsTable(String tablename, ColumnDefinition[] columns) {
		super(tablename, columns);
	}

	/**
	 * Builds a new array of 27 columns on every call. Only server_region_host, connection_type and
	 * video_throttle_rate accept null. No defaults are declared, so an insert must give a value
	 * for each of the other 23 columns besides _id.
	 */
	public static ColumnDefinition[] createColumns() {
		return new ColumnDefinition[] {
				new ColumnDefinition("_id", ColumnType.INTEGER, "primary key autoincrement"),
				new ColumnDefinition("referer_domain", ColumnType.TEXT, "not null"),
				new ColumnDefinition("stat_source", ColumnType.TEXT, "not null"),
				new ColumnDefinition("optimization_level", ColumnType.INTEGER, "not null"),
				new ColumnDefinition("server_region_host", ColumnType.TEXT, "null"),
				new ColumnDefinition("server_region_port", ColumnType.INTEGER, "not null"),
				new ColumnDefinition("bytes_from_cache_total", ColumnType.INTEGER, "not null"),
				new ColumnDefinition("bytes_total", ColumnType.INTEGER, "not null"),
				new ColumnDefinition("cached_request_time", ColumnType.INTEGER, "not null"),
				new ColumnDefinition("non_cached_request_time", ColumnType.INTEGER, "not null"),
				new ColumnDefinition("connection_type", ColumnType.INTEGER, "null"),
				new ColumnDefinition("create_date", ColumnType.INTEGER, "not null"),
				new ColumnDefinition("original_content_length_from_network", ColumnType.INTEGER, "not null"),
				new ColumnDefinition("compressed_content_length_from_network", ColumnType.INTEGER, "not null"),
				new ColumnDefinition("bytes_out_encrypted", ColumnType.INTEGER, "not null"),
				new ColumnDefinition("bytes_in_encrypted", ColumnType.INTEGER, "not null"),
				new ColumnDefinition("bytes_out_non_encrypted", ColumnType.INTEGER, "not null"),
				new ColumnDefinition("bytes_in_non_encrypted", ColumnType.INTEGER, "not null"),
				new ColumnDefinition("requests_throttled", ColumnType.INTEGER, "not null"),
				new ColumnDefinition("video_savings", ColumnType.INTEGER, "not null"),
				new ColumnDefinition("video_throttle_rate", ColumnType.INTEGER, "null"),
				new ColumnDefinition("protection_level", ColumnType.INTEGER, "not null"),
				new ColumnDefinition("requests_total", ColumnType.INTEGER, "not null"),
				new ColumnDefinition("secured_wifi_session_count", ColumnType.INTEGER, "not null"),
				new ColumnDefinition("unsecured_wifi_session_count", ColumnType.INTEGER, "not null"),
				new ColumnDefinition("active_network", ColumnType.INTEGER, "not null"),
				new ColumnDefinition("doubletap_winners", ColumnType.INTEGER, "not null") };
	}

	/**
	 * Not final, so a subclass can replace this index list, for example when it uses a different
	 * table name.
	 */
	@Override
	public String[] getIndexes() {
		return indexes;
	}
}
