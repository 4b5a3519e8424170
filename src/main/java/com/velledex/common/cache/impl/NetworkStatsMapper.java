/*
 * Builds one ConnectionStat per row by looking up each known column's index by name and copying
 * its value into the matching field. Because of this, a query may select any subset of these
 * columns in any order. Most columns are read as long and a few as int or String. Two become
 * booleans that are true for any nonzero value, and two become ConnectionType constants by
 * ordinal.
 */
package com.velledex.common.cache.impl;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.cachestats.ConnectionStat;
import com.velledex.common.db.query.CursorMapper;
import com.velledex.common.db.query.RowCursor;

import java.sql.SQLException;

/**
 * Maps a network stats row to a ConnectionStat; columns absent from the
 * result are left at their defaults.
 */
public final class NetworkStatsMapper implements CursorMapper {
   /**
    * Called once per row and returns a new ConnectionStat each time, never null, so the Object
    * result can always be cast to ConnectionStat.
    */
   @Override
   public final Object map(final RowCursor rs) throws SQLException {
      // Fields start at whatever ConnectionStat's constructor gives; only columns found in the row
      // replace them.
      final ConnectionStat stat = new ConnectionStat();
      
      // getColumnIndex gives -1 for a column not in the result set. The one col variable is reused
      // for every lookup, so each test must directly follow its own lookup, or it would read a
      // different column's index.
      int col = rs.getColumnIndex("_id");
      
      if (col != -1) {
         stat.id = rs.getLong(col);
      }
      
      col = rs.getColumnIndex("domain");
      
      if (col != -1) {
         stat.domain = rs.getString(col);
      }
      
      col = rs.getColumnIndex("operating_mode");
      
      if (col != -1) {
         stat.operatingMode = rs.getString(col);
      }
      
      col = rs.getColumnIndex("connection_type");
      
      // Also skipped when the value is NULL. Otherwise the integer indexes
      // ConnectionType.values(): 0 picks the first constant and 1 the second, while a value at or
      // past the number of constants throws ArrayIndexOutOfBoundsException.
      if (col != -1 && !rs.isNull("connection_type")) {
         stat.connectionType = ConnectionType.values()[(int) rs.getLong(col)];
      }
      
      col = rs.getColumnIndex("connection_sub_type");
      
      if (col != -1) {
         stat.connectionSubType = rs.getString(col);
      }
      
      col = rs.getColumnIndex("is_tunnelled");
      
      if (col != -1) {
         // Any nonzero value counts as true, so 1 and 2 both give true and only 0 gives false.
         stat.tunnelled = (rs.getLong(col) != 0) ? true : false;
      }
      
      col = rs.getColumnIndex("duration_millis");
      
      if (col != -1) {
         // The two duration columns fill separate fields, each copied exactly as stored with no
         // unit change.
         stat.durationMillis = rs.getLong(col);
      }
      
      col = rs.getColumnIndex("duration_millis_from_cache");
      
      if (col != -1) {
         stat.durationMillisFromCache = rs.getLong(col);
      }
      
      col = rs.getColumnIndex("is_domain_cached");
      
      if (col != -1) {
         // Same nonzero-is-true rule as is_tunnelled.
         stat.domainCached = (rs.getLong(col) != 0) ? true : false;
      }
      
      col = rs.getColumnIndex("optimization_level");
      
      if (col != -1) {
         stat.optimizationLevel = rs.getInt(col);
      }
      
      col = rs.getColumnIndex("server_region_host");
      
      if (col != -1) {
         stat.serverRegionHost = rs.getString(col);
      }
      
      col = rs.getColumnIndex("server_region_port");
      
      if (col != -1) {
         stat.serverRegionPort = rs.getInt(col);
      }
      
      // Each last_post_ column fills its own field, separate from the running counterpart of the
      // same name; the two are read independently and never combined here.
      col = rs.getColumnIndex("last_post_duration_millis");
      
      if (col != -1) {
         stat.lastPostDurationMillis = rs.getLong(col);
      }
      
      col = rs.getColumnIndex("last_post_duration_millis_from_cache");
      
      if (col != -1) {
         stat.lastPostDurationMillisFromCache = rs.getLong(col);
      }
      
      // Byte and request counters are read as long, so a value above the int range, such as
      // 3,000,000,000, keeps its exact size.
      col = rs.getColumnIndex("bytes_in_total");
      
      if (col != -1) {
         stat.bytesInTotal = rs.getLong(col);
      }
      
      col = rs.getColumnIndex("bytes_in_cachable");
      
      if (col != -1) {
         stat.bytesInCachable = rs.getLong(col);
      }
      
      col = rs.getColumnIndex("bytes_out_total");
      
      if (col != -1) {
         stat.bytesOutTotal = rs.getLong(col);
      }
      
      col = rs.getColumnIndex("bytes_out_cachable");
      
      if (col != -1) {
         stat.bytesOutCachable = rs.getLong(col);
      }
      
      col = rs.getColumnIndex("bytes_out_from_cache");
      
      if (col != -1) {
         stat.bytesOutFromCache = rs.getLong(col);
      }
      
      col = rs.getColumnIndex("bytes_in_from_cache");
      
      if (col != -1) {
         stat.bytesInFromCache = rs.getLong(col);
      }
      
      col = rs.getColumnIndex("requests_total");
      
      if (col != -1) {
         stat.requestsTotal = rs.getLong(col);
      }
      
      col = rs.getColumnIndex("requests_cachable");
      
      if (col != -1) {
         stat.requestsCachable = rs.getLong(col);
      }
      
      col = rs.getColumnIndex("doubletapped_connections");
      
      if (col != -1) {
         stat.doubletappedConnections = rs.getLong(col);
      }
      
      col = rs.getColumnIndex("open_connections_count");
      
      if (col != -1) {
         stat.openConnectionsCount = rs.getLong(col);
      }
      
      col = rs.getColumnIndex("open_connections_duration");
      
      if (col != -1) {
         stat.openConnectionsDuration = rs.getLong(col);
      }
      
      col = rs.getColumnIndex("last_post_bytes_in_total");
      
      if (col != -1) {
         stat.lastPostBytesInTotal = rs.getLong(col);
      }
      
      col = rs.getColumnIndex("last_post_bytes_in_cachable");
      
      if (col != -1) {
         stat.lastPostBytesInCachable = rs.getLong(col);
      }
      
      col = rs.getColumnIndex("last_post_bytes_out_total");
      
      if (col != -1) {
         stat.lastPostBytesOutTotal = rs.getLong(col);
      }
      
      col = rs.getColumnIndex("last_post_bytes_out_cachable");
      
      if (col != -1) {
         stat.lastPostBytesOutCachable = rs.getLong(col);
      }
      
      col = rs.getColumnIndex("last_post_bytes_out_from_cache");
      
      if (col != -1) {
         stat.lastPostBytesOutFromCache = rs.getLong(col);
      }
      
      col = rs.getColumnIndex("last_post_bytes_in_from_cache");
      
      if (col != -1) {
         stat.lastPostBytesInFromCache = rs.getLong(col);
      }
      
      col = rs.getColumnIndex("last_post_requests_total");
      
      if (col != -1) {
         stat.lastPostRequestsTotal = rs.getLong(col);
      }
      
      col = rs.getColumnIndex("last_post_requests_cachable");
      
      if (col != -1) {
         stat.lastPostRequestsCachable = rs.getLong(col);
      }
      
      col = rs.getColumnIndex("last_post_doubletapped_connections");
      
      if (col != -1) {
         stat.lastPostDoubletappedConnections = rs.getLong(col);
      }
      
      col = rs.getColumnIndex("last_post_open_connections_count");
      
      if (col != -1) {
         stat.lastPostOpenConnectionsCount = rs.getLong(col);
      }
      
      col = rs.getColumnIndex("last_post_open_connections_duration");
      
      if (col != -1) {
         stat.lastPostOpenConnectionsDuration = rs.getLong(col);
      }
      
      col = rs.getColumnIndex("stat_source");
      
      // This and the next few columns add an isNull check by name, so a NULL leaves the field at
      // its default instead of going to the typed getter; most other columns have no such check.
      if (col != -1 && !rs.isNull("stat_source")) {
         stat.statSource = rs.getString(col);
      }
      
      col = rs.getColumnIndex("stat_source_name");
      
      if (col != -1 && !rs.isNull("stat_source_name")) {
         stat.statSourceName = rs.getString(col);
      }
      
      col = rs.getColumnIndex("responses_chunked_processed");
      
      // The chunked-processing counters, running and last_post alike, get the same NULL check
      // before their long is read.
      if (col != -1 && !rs.isNull("responses_chunked_processed")) {
         stat.responsesChunkedProcessed = rs.getLong(col);
      }
      
      col = rs.getColumnIndex("bytes_in_from_network_chunked_processed");
      
      if (col != -1 && !rs.isNull("bytes_in_from_network_chunked_processed")) {
         stat.bytesInFromNetworkChunkedProcessed = rs.getLong(col);
      }
      
      col = rs.getColumnIndex("last_post_responses_chunked_processed");
      
      if (col != -1 && !rs.isNull("last_post_responses_chunked_processed")) {
         stat.lastPostResponsesChunkedProcessed = rs.getLong(col);
      }
      
      col = rs.getColumnIndex("last_post_bytes_in_from_network_chunked_processed");
      
      if (col != -1 && !rs.isNull("last_post_bytes_in_from_network_chunked_processed")) {
         stat.lastPostBytesInFromNetworkChunkedProcessed = rs.getLong(col);
      }
      
      // Timestamps are copied as raw long values, with no conversion to Date.
      col = rs.getColumnIndex("create_date");
      
      if (col != -1) {
         stat.createDate = rs.getLong(col);
      }
      
      col = rs.getColumnIndex("update_date");
      
      if (col != -1) {
         stat.updateDate = rs.getLong(col);
      }
      
      col = rs.getColumnIndex("post_to_mmc_date");
      
      if (col != -1) {
         stat.postToMmcDate = rs.getLong(col);
      }
      
      col = rs.getColumnIndex("last_post_requests_served_from_cache");
      
      if (col != -1) {
         stat.lastPostRequestsServedFromCache = rs.getLong(col);
      }
      
      col = rs.getColumnIndex("requests_served_from_cache");
      
      if (col != -1) {
         stat.requestsServedFromCache = rs.getLong(col);
      }
      
      // Content length and compressed request counters, running and last_post, are plain long
      // copies with no NULL check.
      col = rs.getColumnIndex("original_content_length_from_network");
      
      if (col != -1) {
         stat.originalContentLengthFromNetwork = rs.getLong(col);
      }
      
      col = rs.getColumnIndex("compressed_content_length_from_network");
      
      if (col != -1) {
         stat.compressedContentLengthFromNetwork = rs.getLong(col);
      }
      
      col = rs.getColumnIndex("compressed_requests_total");
      
      if (col != -1) {
         stat.compressedRequestsTotal = rs.getLong(col);
      }
      
      col = rs.getColumnIndex("compressed_requests_larger_than_original");
      
      if (col != -1) {
         stat.compressedRequestsLargerThanOriginal = rs.getLong(col);
      }
      
      col = rs.getColumnIndex("last_post_original_content_length_from_network");
      
      if (col != -1) {
         stat.lastPostOriginalContentLengthFromNetwork = rs.getLong(col);
      }
      
      col = rs.getColumnIndex("last_post_compressed_content_length_from_network");
      
      if (col != -1) {
         stat.lastPostCompressedContentLengthFromNetwork = rs.getLong(col);
      }
      
      col = rs.getColumnIndex("last_post_compressed_requests_total");
      
      if (col != -1) {
         stat.lastPostCompressedRequestsTotal = rs.getLong(col);
      }
      
      col = rs.getColumnIndex("last_post_compressed_requests_larger_than_original");
      
      if (col != -1) {
         stat.lastPostCompressedRequestsLargerThanOriginal = rs.getLong(col);
      }
      
      // Encrypted and non-encrypted byte counts go into separate fields; no total is formed here.
      col = rs.getColumnIndex("bytes_out_encrypted");
      
      if (col != -1) {
         stat.bytesOutEncrypted = rs.getLong(col);
      }
      
      col = rs.getColumnIndex("bytes_in_encrypted");
      
      if (col != -1) {
         stat.bytesInEncrypted = rs.getLong(col);
      }
      
      col = rs.getColumnIndex("bytes_out_non_encrypted");
      
      if (col != -1) {
         stat.bytesOutNonEncrypted = rs.getLong(col);
      }
      
      col = rs.getColumnIndex("bytes_in_non_encrypted");
      
      if (col != -1) {
         stat.bytesInNonEncrypted = rs.getLong(col);
      }
      
      col = rs.getColumnIndex("last_post_bytes_out_encrypted");
      
      if (col != -1) {
         stat.lastPostBytesOutEncrypted = rs.getLong(col);
      }
      
      col = rs.getColumnIndex("last_post_bytes_in_encrypted");
      
      if (col != -1) {
         stat.lastPostBytesInEncrypted = rs.getLong(col);
      }
      
      col = rs.getColumnIndex("last_post_bytes_out_non_encrypted");
      
      if (col != -1) {
         stat.lastPostBytesOutNonEncrypted = rs.getLong(col);
      }
      
      col = rs.getColumnIndex("last_post_bytes_in_non_encrypted");
      
      if (col != -1) {
         stat.lastPostBytesInNonEncrypted = rs.getLong(col);
      }
      
      col = rs.getColumnIndex("requests_throttled");
      
      if (col != -1) {
         // requests_throttled, video_throttle_rate and their related int fields are read with
         // getInt rather than getLong.
         stat.requestsThrottled = rs.getInt(col);
      }
      
      col = rs.getColumnIndex("video_savings");
      
      if (col != -1) {
         stat.videoSavings = rs.getLong(col);
      }
      
      col = rs.getColumnIndex("video_throttle_rate");
      
      if (col != -1) {
         stat.videoThrottleRate = rs.getInt(col);
      }
      
      col = rs.getColumnIndex("last_post_requests_throttled");
      
      if (col != -1) {
         stat.lastPostRequestsThrottled = rs.getInt(col);
      }
      
      col = rs.getColumnIndex("last_post_video_savings");
      
      if (col != -1) {
         stat.lastPostVideoSavings = rs.getLong(col);
      }
      
      col = rs.getColumnIndex("protection_level");
      
      if (col != -1) {
         stat.protectionLevel = rs.getInt(col);
      }
      
      col = rs.getColumnIndex("attempt_post_to_mmc_date");
      
      if (col != -1) {
         stat.attemptPostToMmcDate = rs.getInt(col);
      }
      
      col = rs.getColumnIndex("forwarded_requests_total");
      
      if (col != -1) {
         stat.forwardedRequestsTotal = rs.getLong(col);
      }
      
      col = rs.getColumnIndex("last_post_forwarded_requests_total");
      
      if (col != -1) {
         stat.lastPostForwardedRequestsTotal = rs.getLong(col);
      }
      
      col = rs.getColumnIndex("network_access_point_id");
      
      if (col != -1) {
         // network_access_point_id is stored in accessPointRowId, whose name differs from the
         // column, so a search by column name must also cover this line.
         stat.accessPointRowId = rs.getLong(col);
      }
      
      col = rs.getColumnIndex("doubletap_winners");
      
      if (col != -1) {
         stat.doubletapWinners = rs.getInt(col);
      }
      
      col = rs.getColumnIndex("last_post_doubletap_winners");
      
      if (col != -1) {
         stat.lastPostDoubletapWinners = rs.getInt(col);
      }
      
      col = rs.getColumnIndex("active_network");
      
      if (col != -1) {
         // Same ordinal mapping as connection_type: the integer indexes ConnectionType.values(),
         // so 0 gives the first constant. This column is read without an isNull check.
         stat.activeNetwork = ConnectionType.values()[(int) rs.getLong(col)];
      }
      
      col = rs.getColumnIndex("signal_level");
      
      if (col != -1) {
         stat.signalLevel = rs.getInt(col);
      }
      
      col = rs.getColumnIndex("bond_mode");
      
      if (col != -1) {
         stat.bondMode = rs.getInt(col);
      }
      
      col = rs.getColumnIndex("lb_threshold_diff");
      
      if (col != -1) {
         // The load-balance threshold difference and its last_post counterpart are read as long.
         stat.lbThresholdDiff = rs.getLong(col);
      }
      
      col = rs.getColumnIndex("last_post_lb_threshold_diff");
      
      if (col != -1) {
         stat.lastPostLbThresholdDiff = rs.getLong(col);
      }
      
      col = rs.getColumnIndex("connections");
      
      if (col != -1) {
         stat.connections = rs.getLong(col);
      }
      
      col = rs.getColumnIndex("last_post_connections");
      
      if (col != -1) {
         stat.lastPostConnections = rs.getLong(col);
      }
      
      col = rs.getColumnIndex("dt_switches");
      
      if (col != -1) {
         stat.dtSwitches = rs.getLong(col);
      }
      
      col = rs.getColumnIndex("last_post_dt_switches");
      
      if (col != -1) {
         stat.lastPostDtSwitches = rs.getLong(col);
      }
      
      // No column is required, so a row with none of these names still yields a ConnectionStat,
      // holding only default values.
      return stat;
   }
}
