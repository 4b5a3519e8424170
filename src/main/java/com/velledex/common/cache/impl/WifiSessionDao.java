/*
 * Reads and writes rows of the wifi_session_count table through the inherited database handle, and
 * tracks onward posting with two columns, posted_to_mmc and attempt_post_to_mmc_date.
 * insertSession adds a row with both columns at 0. updateSession overwrites the counts of an
 * existing ssid and date and resets posted_to_mmc to 0. selectAllToPostToMmc returns rows where
 * both columns are still 0 and whose date is no later than a cutoff near the start of the previous
 * day. markPosted and markPostAttempted then stamp those rows by _id. Every select uses the same
 * column list and maps rows through SessionRowMapper.
 */
package com.velledex.common.cache.impl;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import com.velledex.common.cache3.LogDao;
import com.velledex.common.cache3.Refreshable;
import com.velledex.common.cachestats.CacheRowTotals;
import com.velledex.common.db.query.BindValues;
import com.velledex.common.db.query.CursorMapper;
import com.velledex.common.db.query.DatabaseProvider;
import com.velledex.common.db.query.RowCursor;
import com.velledex.common.db.schema.ColumnDefinition;
import com.velledex.common.database.schema.WifiSessionCountTable;
import com.velledex.common.domain.DomainUtils;
import com.velledex.core.logging.LoggerFactory2;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

// operates on table wifi_session_count

public class WifiSessionDao extends BaseDao implements LogDao {

  /**
   * Used by selectAllToPostToMmc, which logs its query and cutoff at warn level.
   */
  private static final Logger LOG = LoggerFactory2.INSTANCE.getLogger(WifiSessionDao.class.getName());

  /**
   * The first ten column names from WifiSessionCountTable.createColumns, fixed at construction and
   * joined into the column list of every SELECT here.
   */
  private final String[] columnNames;

  public WifiSessionDao(DatabaseProvider databaseProvider) {
    super(databaseProvider);

    final List<String> list = new LinkedList<String>();
    ColumnDefinition[] columns = WifiSessionCountTable.createColumns();
    // createColumns must return at least ten definitions, or this constructor throws
    // ArrayIndexOutOfBoundsException; definitions after the tenth are never selected.
    for (int i = 0; i < 10; i++) {
      list.add(columns[i].name);
    }
    columnNames = list.toArray(new String[list.size()]);
  }

  @Override
  public final void insertSession(
      String ssid,
      int securedCount,
      int unsecuredCount,
      int protectedBoostedCount,
      int unprotectedBoostedCount,
      int boostedSessionState,
      long date) throws SQLException {

    final BindValues bindValues = new BindValues();
    bindValues.put("ssid", ssid);
    bindValues.put("secured_count", securedCount);
    bindValues.put("unsecured_count", unsecuredCount);
    bindValues.put("protected_boosted_count", protectedBoostedCount);
    bindValues.put("unprotected_boosted_count", unprotectedBoostedCount);
    bindValues.put("date", date);
    // Both posting columns start at 0, which is what selectAllToPostToMmc filters on, so a new row
    // becomes eligible once its date is at or before that method's cutoff.
    bindValues.put("posted_to_mmc", Integer.valueOf(0));
    bindValues.put("attempt_post_to_mmc_date", Integer.valueOf(0));
    bindValues.put("boosted_session_state", Integer.valueOf(boostedSessionState));

    database.insert("wifi_session_count", bindValues);
  }

  @Override
  public final int updateSession(
      String ssid,
      int securedCount,
      int unsecuredCount,
      int protectedBoostedCount,
      int unprotectedBoostedCount,
      int boostedSessionState,
      long date) throws SQLException {

    // ssid and date are not bound as values; they pick the row in the WHERE clause, so this method
    // cannot change either of them.
    final BindValues bindValues = new BindValues();
    bindValues.put("secured_count", securedCount);
    bindValues.put("unsecured_count", unsecuredCount);
    bindValues.put("protected_boosted_count", protectedBoostedCount);
    bindValues.put("unprotected_boosted_count", unprotectedBoostedCount);
    // Resetting posted_to_mmc to 0 lets a row stamped by markPosted pass the posted_to_mmc=0
    // filter again; attempt_post_to_mmc_date is not touched, so a row stamped by markPostAttempted
    // still fails the other filter.
    bindValues.put("posted_to_mmc", Long.valueOf(0L));
    bindValues.put("boosted_session_state", Integer.valueOf(boostedSessionState));

    // Returns the count from database.update; 0 means no row had this exact ssid and date, and
    // nothing is inserted in that case. The date is bound as its decimal string, so 1500 becomes
    // "1500".
    return database.update(
        "wifi_session_count",
        bindValues,
        "ssid=? AND date=?",
        new String[]{ssid, String.valueOf(date)});
  }

  @Override
  public final List<CacheRowTotals> selectAll() throws SQLException {

    final String columnList = StringUtils.join(columnNames, ", ");

    final String sql = "SELECT " + columnList + " FROM wifi_session_count";

    // The query has no placeholders, so no bind arguments are passed.
    return database.queryList(sql, null, new SessionRowMapper());
  }

  @Override
  public final List<CacheRowTotals> selectBySsidAndDateRange(
      String ssid, long startDateInc, long endDateInc) throws SQLException {

    final String columnList = StringUtils.join(columnNames, ", ");

    // Both bounds are inclusive: startDateInc 100 and endDateInc 200 select rows dated 100 through
    // 200, and a start above the end selects nothing.
    final String sql = "SELECT " + columnList + " FROM wifi_session_count" +
        " WHERE ssid=? " +
        "AND date>=? " +
        "AND date<=?";

    // Argument order must match the placeholders: ssid, then the lower bound, then the upper
    // bound.
    return database.queryList(sql,
        new String[]{ssid, String.valueOf(startDateInc), String.valueOf(endDateInc)},
        new SessionRowMapper());
  }

  @Override
  public final List<CacheRowTotals> selectByDateRange(
      long startDateInc, long endDateInc) throws SQLException {

    final String columnList = StringUtils.join(columnNames, ", ");

    final String sql = "SELECT " + columnList + " FROM wifi_session_count" +
        " WHERE date>=? " +
        " AND date<=?";

    return database.queryList(sql,
        new String[]{String.valueOf(startDateInc), String.valueOf(endDateInc)},
        new SessionRowMapper());
  }

  @Override
  public final List<CacheRowTotals> selectAllToPostToMmc() throws SQLException {

    final String columnList = StringUtils.join(columnNames, ", ");

    // cutoff is the start of the day before today
    long nowMillis = System.currentTimeMillis();
    // Milliseconds in one day, 24 * 60 * 60 * 1000.
    long dayMillis = 86400000L;

    // Steps back one day and one more second before DomainUtils.startOfDay; for example nowMillis
    // 200000000 passes 200000000 - 86400000 - 1000 = 113599000.
    long cutoff = DomainUtils.startOfDay(nowMillis + (-1 * dayMillis) - 1000);

    // A row qualifies only while both posting columns are 0, so once markPosted or
    // markPostAttempted has written a nonzero timestamp into it, this query does not return it.
    final String sql = "SELECT " + columnList + " FROM wifi_session_count" +
        " WHERE posted_to_mmc=0 " +
        " AND attempt_post_to_mmc_date=0" +
        " AND date<= ?";

    LOG.warn("selectAllToPostToMmc: sql='" + sql + "', date=" + cutoff);

    return database.queryList(sql, new String[]{String.valueOf(cutoff)}, new SessionRowMapper());

  }


  @Override
  public final int markPosted(final List<CacheRowTotals> rows, final long timestamp)
      throws SQLException {

    // An empty list returns 0 without calling refresh; a null list throws NullPointerException
    // here.
    if (rows.size() == 0) {
      return 0;
    }
    // A MutableInt is used because the anonymous Refreshable can only capture effectively final
    // locals; it sums the counts reported by each database.update.
    final MutableInt counter = new MutableInt();
    // The per-row updates run inside the refresh method passed to BaseDao.refresh; the count is
    // read only after that call returns.
    super.refresh(new Refreshable() {
      @Override
      public final void refresh() throws SQLException {
        for (CacheRowTotals row : rows) {
          try {
            final BindValues bindValues = new BindValues();
            // Stores the given timestamp rather than a flag, so any nonzero timestamp keeps the
            // row out of selectAllToPostToMmc.
            bindValues.put("posted_to_mmc", timestamp);
            // Matches by rowId alone, so rows need the _id read by SessionRowMapper; a row whose
            // _id was not read keeps rowId 0 and matches only an _id of 0.
            int count = database.update(
                "wifi_session_count",
                bindValues,
                "_id=?",
                new String[]{String.valueOf(row.rowId)});
            counter.add(count);
          } catch (RuntimeException e) {
            // Wraps the RuntimeException as an SQLException and leaves the loop, so rows after the
            // failing one are not updated.
            throw new SQLException(e);
          }
        }
      }
    });
    // For three rows that each match one stored row this returns 3; rows already gone from the
    // table add 0.
    return counter.intValue();
  }


  @Override
  public final int markPostAttempted(final List<CacheRowTotals> rows, final long timestamp)
      throws SQLException {

    if (rows.size() == 0) {
      return 0;
    }
    final MutableInt counter = new MutableInt();
    super.refresh(new Refreshable() {
      @Override
      public final void refresh() throws SQLException {
        for (CacheRowTotals row : rows) {
          try {
            final BindValues bindValues = new BindValues();
            // Same flow as markPosted, but stamps attempt_post_to_mmc_date; updateSession never
            // clears this column.
            bindValues.put("attempt_post_to_mmc_date", timestamp);
            int count = database.update(
                "wifi_session_count",
                bindValues,
                "_id=?",
                new String[]{String.valueOf(row.rowId)});
            counter.add(count);
          } catch (RuntimeException e) {
            throw new SQLException(e);
          }
        }
      }
    });
    return counter.intValue();
  }


  /**
   * Builds one CacheRowTotals from the current cursor row. Each column is read only when
   * cursor.getBoolean for its name is true; otherwise the field keeps its CacheRowTotals default,
   * 0 for rowId and the int counts, null for date, postedToMmc and attemptPostToMmcDate. map
   * returns Object as CursorMapper requires, and the select methods treat each element as a
   * CacheRowTotals.
   */
  public static final class SessionRowMapper
      implements CursorMapper {
    @Override
    public final Object map(RowCursor cursor) throws SQLException {

      final CacheRowTotals row = new CacheRowTotals();

      if (cursor.getBoolean("_id")) {
        // The long and int reads autobox into the Long fields date, postedToMmc and
        // attemptPostToMmcDate.
        row.rowId = cursor.getLong("_id");
      }
      if (cursor.getBoolean("ssid")) {
        row.ssid = cursor.getString("ssid");
      }
      if (cursor.getBoolean("secured_count")) {
        row.secured_count = cursor.getInt("secured_count");
      }
      if (cursor.getBoolean("unsecured_count")) {
        row.unsecured_count = cursor.getInt("unsecured_count");
      }
      if (cursor.getBoolean("date")) {
        row.date = cursor.getLong("date");
      }
      if (cursor.getBoolean("posted_to_mmc")) {
        row.postedToMmc = cursor.getLong("posted_to_mmc");
      }
      if (cursor.getBoolean("attempt_post_to_mmc_date")) {
        row.attemptPostToMmcDate = cursor.getLong("attempt_post_to_mmc_date");
      }
      if (cursor.getBoolean("protected_boosted_count")) {
        row.protectedBoostedCount = cursor.getInt("protected_boosted_count");
      }
      if (cursor.getBoolean("unprotected_boosted_count")) {
        row.unprotectedBoostedCount = cursor.getInt("unprotected_boosted_count");
      }
      if (cursor.getBoolean("boosted_session_state")) {
        row.boostedSessionState = cursor.getInt("boosted_session_state");
      }

      return row;
    }
  }

}
