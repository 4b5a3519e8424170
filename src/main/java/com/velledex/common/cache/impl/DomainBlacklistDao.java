/*
 * Stores and queries a domain blacklist in SQL. It keeps category entries in the blacklist table,
 * named settings rows in blacklist_settings, per-day block totals in blocked_items and per-domain
 * sighting counters in blacklisted_domains_seen. Every domain passes through normalizeDomain
 * before it is written or matched, so mixed-case input reaches the same rows. Single values are
 * bound as query parameters, while conditions over a set of domains or categories are built as
 * quoted literals escaped by escapeLiteral. Reads map one column through an anonymous CursorMapper
 * or a LongColumnReader, and the code here treats a null result as no matching row.
 */
package com.velledex.common.cache.impl;

import com.velledex.common.cache3.CacheStore;
import com.velledex.common.db.query.BindValues;
import com.velledex.common.db.query.CursorMapper;
import com.velledex.common.db.query.DatabaseProvider;
import com.velledex.common.db.query.QueryBuilder;
import com.velledex.common.db.query.RowCursor;
import com.velledex.common.domain.DomainUtils;
import com.velledex.core.TextUtils2;
import com.velledex.core.logging.LoggerFactory2;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Set;

import org.slf4j.Logger;

public class DomainBlacklistDao extends BaseDao implements CacheStore
{
  private static final Logger log = LoggerFactory2.INSTANCE.getLogger(DomainBlacklistDao.class.getName());

  /**
   * Guards the read-then-write in getAccountUsage so that two calls on this instance cannot both
   * read the same daily total and each write their own sum.
   */
  private final Object lock = new Object();

  public DomainBlacklistDao(final DatabaseProvider databaseProvider)
  {
    super(databaseProvider);
  }

  /**
   * Used by every insert, delete and lookup on a domain so that stored and queried forms agree; a
   * null domain throws NullPointerException.
   */
  public static String normalizeDomain(final String domain)
  {
    return domain.toLowerCase();
  }

  // Doubles single quotes so the value can sit inside a quoted SQL literal
  private static String escapeLiteral(final String value)
  {
    return value == null ? null : value.replace("'", "''");
  }

  @Override
  public final void insertAll(final Set<String> domains, final String category) throws SQLException
  {
    if(log.isDebugEnabled())
    {
      log.debug("add: category=" + category + " domains=" + Arrays.toString(domains.toArray(new String[0])));
    }

    // Each domain becomes its own row with the same category, and a duplicate is skipped rather
    // than aborting the rest of the set.
    for(final String domain : domains)
    {
      final BindValues values = new BindValues();
      values.put("domain", normalizeDomain(domain));
      values.put("category", category);
      try
      {
        // A returned key of -1 is only reported at trace level and is not treated as an error.
        final long pk = database.insert("blacklist", values);

        if(log.isTraceEnabled())
        {
          if(pk == -1)
          {
            log.trace("Didn't insert domain=" + domain);
          }
          else
          {
            log.trace("Inserted domain=" + domain);
          }
        }
      }
      catch(final SQLException e)
      {
        // Only unique-constraint failures, recognised by their message text, are ignored as rows
        // that are already present; any other SQLException propagates and stops the remaining
        // inserts.
        if(e.getMessage().toLowerCase().contains("unique constraint"))
        {
          if(log.isTraceEnabled())
          {
            log.trace("add: already exists (domain=" + domain + ")");
          }
        }
        else
        {
          throw e;
        }          
      }
    }
  }

  @Override
  public final void updateAll(final Set<String> domains, final String category) throws SQLException
  {
    if(log.isDebugEnabled())
    {
      log.debug("remove: removing " + Arrays.toString(domains.toArray(new String[0])) + " category=" + category);
    }

    // Returning here keeps buildDeleteWhere from producing an empty condition.
    if(domains.isEmpty())
    {
      log.debug("No domains to remove");

      return;
    }

    // Deletes rows whose domain is any of the given ones and whose category equals the given one;
    // the values are inline literals, so no bind arguments are passed.
    final int rows = database.delete("blacklist", buildDeleteWhere(domains, category), null);

    log.debug("remove: deleted " + rows + " rows");
  }

  /**
   * For {"A.com", "b.org"} and category "ads" this yields "(domain='a.com' or domain='b.org' ) and
   * category='ads'", with domains in set iteration order; an empty set yields an empty string.
   */
  private static String buildDeleteWhere(final Set<String> domains, final String category)
  {
    final StringBuilder stringBuilder = new StringBuilder();

    for(final String domain : domains)
    {
      stringBuilder.append("domain");
      stringBuilder.append("='");
      stringBuilder.append(escapeLiteral(normalizeDomain(domain)));
      stringBuilder.append("' or ");
    }

    if(domains.size() > 0)
    {
      // Drop the trailing "or " and group the alternatives so the category applies to all of them
      stringBuilder.delete(stringBuilder.length() - 3, stringBuilder.length());
      stringBuilder.insert(0, "(");
      stringBuilder.append(")");
      stringBuilder.append(" and ");
      stringBuilder.append("category");
      stringBuilder.append("='");
      stringBuilder.append(escapeLiteral(category));
      stringBuilder.append("'");
    }

    return stringBuilder.toString();
  }

  @Override
  public final boolean containsAny(final String domain, final Set<String> categories) throws SQLException
  {
    log.debug("find: domain=" + domain);

    // This return is needed because trimming three characters from "domain=? and (" would leave
    // "domain=? an)", which is not valid SQL.
    if(categories.isEmpty())
    {
      return false;
    }

    final String[] columns = {"domain"};
    // The domain is a bind parameter and the categories are literals, so {"ads"} gives "domain=?
    // and (category='ads' )".
    final StringBuilder stringBuilder = new StringBuilder("domain");
    stringBuilder.append("=? and (");
    for(final String category : categories)
    {
      stringBuilder.append("category");
      stringBuilder.append("='");
      stringBuilder.append(escapeLiteral(category));
      stringBuilder.append("' or ");
    }
    // Drop the trailing "or "
    stringBuilder.delete(stringBuilder.length() - 3, stringBuilder.length());
    stringBuilder.append(")");

    final String query = QueryBuilder.buildSelect(
      "blacklist",
      columns,
      stringBuilder.toString(),
      BlacklistColumns.groupBy,
      BlacklistColumns.having,
      BlacklistColumns.orderBy,
      BlacklistColumns.limit);

    final String result = database.queryObject(query, new String[]{normalizeDomain(domain)}, new CursorMapper()
    {
      @Override
      public Object map(final RowCursor cursor) throws SQLException
      {
        return cursor.getString("domain");
      }
    }, false);

    log.debug("find: result=" + result);

    // True when a row exists for the lower-cased domain in at least one of the listed categories.
    return result != null;
  }

  /**
   * Selects the value column from the name/value settings table, with the setting name as the only
   * bind argument.
   */
  private static String settingsQuery()
  {
    return QueryBuilder.buildSelect(
      "blacklist_settings",
      new String[]{"value"},
      "name=?",
      BlacklistColumns.groupBy,
      BlacklistColumns.having,
      BlacklistColumns.orderBy,
      BlacklistColumns.limit);
  }

  /**
   * Reads the installed_version setting.
   */
  @Override
  public final String getStatus() throws SQLException
  {
    log.debug("Getting installed version");

    return database.queryObject(
      settingsQuery(),
      new String[]{"installed_version"},
      new CursorMapper()
      {
        @Override
        public Object map(final RowCursor cursor) throws SQLException
        {
          return cursor.getString("value");
        }
      }, false);
  }

  /**
   * Writes status, passed through TextUtils2.nullToEmpty, into the settings row named
   * installed_version.
   */
  @Override
  public final void deleteDomain(final String status) throws SQLException
  {
    log.debug("Setting installed version to " + status);

    final BindValues values = new BindValues();
    values.put("value", TextUtils2.nullToEmpty(status));
    database.update(
      "blacklist_settings",
      values,
      "name= ?",
      new String[]{"installed_version"});
  }

  /**
   * Reads the working_file_name setting.
   */
  @Override
  public final String getVersion() throws SQLException
  {
    log.debug("Getting working filename");

    return database.queryObject(
      settingsQuery(),
      new String[]{"working_file_name"},
      new CursorMapper()
      {
        @Override
        public Object map(final RowCursor cursor) throws SQLException
        {
          return cursor.getString("value");
        }
      }, false);
  }

  /**
   * Writes fileName into the settings row named working_file_name, in the same way as
   * deleteDomain.
   */
  @Override
  public final void deleteKey(final String fileName) throws SQLException
  {
    log.debug("Setting working file to " + fileName);

    final BindValues values = new BindValues();
    values.put("value", TextUtils2.nullToEmpty(fileName));
    database.update(
      "blacklist_settings",
      values,
      "name= ?",
      new String[]{"working_file_name"});
  }

  /**
   * Reads working_file_position and parses it as a long, so "1024" gives 1024, while "abc" or a
   * null value logs an error and gives 0.
   */
  @Override
  public final long count() throws SQLException
  {
    log.debug("Getting working file position");

    return database.<Long>queryObject(
      settingsQuery(),
      new String[]{"working_file_position"},
      new CursorMapper()
      {
        @Override
        public Object map(final RowCursor cursor) throws SQLException
        {
          final String value = cursor.getString("value");
          try
          {
            return Long.valueOf(value);
          }
          catch(final NumberFormatException e)
          {
            log.error("Invalid value for working_file_position value=" + value);

            return Long.valueOf(0);
          }
        }
      }, false).longValue();
  }

  /**
   * Stores the position as decimal text, which count() parses back.
   */
  @Override
  public final void setLastCheckTime(final long filePosition) throws SQLException
  {
    log.debug("Setting working file position to " + filePosition);

    final BindValues values = new BindValues();
    values.put("value", String.valueOf(filePosition));
    database.update(
      "blacklist_settings",
      values,
      "name= ?",
      new String[]{"working_file_position"});
  }

  /**
   * Adds blockCount to today's total and returns the new total.
   */
  @Override
  public final long getAccountUsage(final int blockCount) throws SQLException
  {
    // Rows are keyed by the start of the current day, so every call on the same day accumulates
    // into one row.
    final long day = DomainUtils.startOfDay(System.currentTimeMillis());
    final String select = QueryBuilder.buildSelect(
      "blocked_items",
      new String[]{"block_count"},
      "block_date=?",
      BlacklistColumns.groupBy,
      BlacklistColumns.having,
      BlacklistColumns.orderBy,
      BlacklistColumns.limit);

    synchronized(lock)
    {
      final Long count = database.queryObject(select, new String[]{String.valueOf(day)}, new LongColumnReader("block_count"), false);

      final long blockedCount;
      // With no row for today, the first call with blockCount 3 inserts 3 and returns 3; a later
      // call with 2 reads 3, updates the row to 5 and returns 5.
      if(count == null)
      {
        blockedCount = blockCount;
        final BindValues values = new BindValues();
        values.put("block_date", day);
        values.put("block_count", blockedCount);

        database.insert("blocked_items", values);
      }
      else
      {
        blockedCount = count.longValue() + blockCount;
        final BindValues values = new BindValues();
        values.put("block_count", blockedCount);

        database.update("blocked_items", values, "block_date=?", new String[]{String.valueOf(day)});
      }

      return blockedCount;
    }
  }

  /**
   * Removes daily rows whose block_date is strictly earlier than time, so a row dated exactly at
   * time is kept.
   */
  @Override
  public final void deleteBefore(final long time) throws SQLException
  {
    database.delete("blocked_items", "block_date<?", new String[]{String.valueOf(time)});
  }

  /**
   * Sums the daily counts with start inclusive and end exclusive, so start = day0 and end = day2
   * covers day0 and day1 only.
   */
  @Override
  public final long getUsageBetween(final long start, final long end) throws SQLException
  {
    final String select = QueryBuilder.buildSelect(
      "blocked_items",
      new String[]{"sum(block_count) as block_count"},
      "block_date>=? and block_date<?",
      BlacklistColumns.groupBy,
      BlacklistColumns.having,
      BlacklistColumns.orderBy,
      BlacklistColumns.limit);

    final Long count = database.queryObject(select, new String[]{String.valueOf(start), String.valueOf(end)}, new LongColumnReader("block_count"), false);

    // SUM over no matching rows gives SQL NULL, which is reported as 0.
    return count == null ? 0 : count.longValue();
  }

  /**
   * Returns the category column of the blacklist row for the lower-cased domain.
   */
  @Override
  public final String getValue(final String domain) throws SQLException
  {
    final String query = QueryBuilder.buildSelect(
      "blacklist",
      new String[]{"category"},
      "domain=?",
      BlacklistColumns.groupBy,
      BlacklistColumns.having,
      BlacklistColumns.orderBy,
      BlacklistColumns.limit);

    return database.queryObject(
      query,
      new String[]{normalizeDomain(domain)},
      new CursorMapper()
      {
        @Override
        public Object map(final RowCursor cursor) throws SQLException
        {
          return cursor.getString("category");
        }
      }, false);
  }

  /**
   * Counts sightings per pair of domain and blocked flag, stored as 1 or 0. A pair already seen
   * twice goes from seen_count 2 to 3 with a fresh last_seen, while a new pair gets a row with
   * count 1. Blocked and unblocked sightings of a domain are kept in separate rows.
   */
  @Override
  public final void setFlag(final String domain, final boolean isBlocked) throws SQLException
  {
    final String lower = DomainBlacklistDao.normalizeDomain(domain);
    // The same args array serves the select and the update, so both target the same pair.
    final String[] args = {lower, String.valueOf(isBlocked ? 1 : 0)};
    final String where = QueryBuilder.buildSelect(
      "blacklisted_domains_seen",
      new String[]{"seen_count"},
      "domain=? and is_blocked=?",
      BlacklistColumns.groupBy,
      BlacklistColumns.having,
      BlacklistColumns.orderBy,
      BlacklistColumns.limit);
    final Long count = database.queryObject(where, args, new LongColumnReader("seen_count"), false);

    boolean exists = false;
    if(count != null)
    {
      exists = true;
      final BindValues v2 = new BindValues();
      v2.put("seen_count", Long.valueOf(count.longValue() + 1));
      v2.put("last_seen", System.currentTimeMillis());
      database.update("blacklisted_domains_seen", v2,
                      "domain=? and is_blocked=?",
                      args);
    }

    if(!exists)
    {
      final BindValues v = new BindValues();
      v.put("domain", lower);
      v.put("seen_count", 1);
      v.put("is_blocked", isBlocked ? 1 : 0);
      v.put("last_seen", System.currentTimeMillis());
      database.insert("blacklisted_domains_seen", v);
    }
  }
}
