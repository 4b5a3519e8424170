/*
 * Records response fingerprints in two linked tables and reports how often an account received the
 * same response more than once. recordResponseHash first finds or creates a response_hash row
 * keyed by account, hash text and size. It then finds or creates a response_hash_request row that
 * points to it through hash_id. findAccountStats joins the two tables to total the repeats, and
 * the delete methods clear request rows, or both tables.
 */
package com.velledex.common.cache.impl;

import com.velledex.common.cache3.Refreshable;
import com.velledex.common.cache3.ResponseHashStore;
import com.velledex.common.db.query.BindValues;
import com.velledex.common.db.query.CursorMapper;
import com.velledex.common.db.query.DatabaseProvider;
import com.velledex.common.db.query.QueryBuilder;
import com.velledex.common.db.query.RowCursor;
import com.velledex.common.cachestats.RepeatResponseStats;
import org.apache.commons.lang3.mutable.MutableObject;
import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;

import java.sql.SQLException;
import java.util.Locale;

import org.slf4j.Logger;

public class ResponseHashDao extends BaseDao implements ResponseHashStore {

    private static final Logger logger = LoggerFactory2.INSTANCE.getLogger(ResponseHashDao.class.getName());

    /**
     * Constructor.
     *
     * @param databaseProvider Database
     */
    public ResponseHashDao(final DatabaseProvider databaseProvider) {
        super(databaseProvider);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RepeatResponseStats findAccountStats(final int accountUid) throws SQLException, WrappedException {
        // The inner query groups an account's request rows by hash and keeps only hashes
        // referenced more than once. For each one it yields that count and the count times the
        // response size. The outer query sums both. For example, a 100-byte hash with 3 request
        // rows and a 50-byte hash with 1 give total_count 3 and total_bytes 300; the second hash
        // is dropped by HAVING.
        final String sql = "select a.account_uid, sum(a.dup_count) as total_count" +
                ", sum(a.response_size_total) as total_bytes " +
                "from " +
                " (select h.account_uid, h.response_size, r.hash_id, count(r.hash_id) as dup_count, count(r.hash_id) * h.response_size as response_size_total " +
                "from response_hash_request r " +
                "join response_hash h " +
                "on r.hash_id=h._id " +
                "where h.account_uid=? " +
                "group by r.hash_id " +
                "having count(r.hash_id) > 1) a " +
                "group by a.account_uid;";

        final RepeatResponseStats repeatResponse = database.queryObject(sql,
                new String[] { Integer.toString(accountUid) },
                new AccountStatsMapper(), false);
        // A null result is turned into a WrappedException rather than returned. An account with no
        // repeated hash therefore raises an error instead of reporting zero totals.
        if (repeatResponse == null) {
            throw new WrappedException("No data for account");
        }
        return repeatResponse;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteAll() throws SQLException {
        // Both deletes run in one refresh call.
        super.refresh(new Refreshable() {
            @Override
            public void refresh() throws SQLException {
                // Delete request first, since it refers to hash.
                final int requests = database.delete(
                    "response_hash_request",
                    null, // WHERE
                    null); // WHERE parameters
                logger.info("Deleted " + requests + " rows from response_hash_request");

                final int hashes = database.delete(
                        "response_hash",
                        null, // WHERE
                        null); // WHERE parameters
                logger.info("Deleted " + hashes +  " rows from response_hash");
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteByDomain(final String domain) throws SQLException {
        // Only request rows are removed; response_hash rows stay, even when no request refers to
        // them any more. String.valueOf makes a null domain match the text "null".
        final int rows = database.delete("response_hash_request",
                "domain = ?",
                new String[] { String.valueOf(domain) });
        logger.info("Deleted " + rows + " rows from response_hash_request");
    }

    /**
     * {@inheritDoc}
     */
     @Override
     public void recordResponseHash(final int accountUid,
                                    final String requestUrl,
                                    final String requestHeaders,
                                    final String responseHashHex,
                                    final long  responseSize)
             throws SQLException {
         // The holder carries the hash row id out of the first Refreshable and into the second,
         // because the anonymous classes cannot assign to a local variable.
         final MutableObject<Long> holder = new MutableObject<Long>();
         super.refresh(new Refreshable() {
             @Override
             public void refresh() throws SQLException {
                 final String selectSql = QueryBuilder.buildSelect(
                         "response_hash",
                         new String[] {"_id"},  /* columns[] */
                         "account_uid=?" +
                                 " AND " +
                                 "response_hash=?" +
                                 " AND " +
                                 "response_size=?",
                         BlacklistColumns.GROUP_BY,
                         BlacklistColumns.HAVING,
                         BlacklistColumns.ORDER_BY,
                         BlacklistColumns.LIMIT);
                 // The hash is trimmed and lowercased with Locale.US for both the lookup and the
                 // insert. Hex text differing only in case or surrounding spaces therefore maps to
                 // one row.
                 final String[] selectArgs = new String[] {
                         Integer.toString(accountUid),
                         responseHashHex.trim().toLowerCase(Locale.US),
                         Long.toString(responseSize)
                 };
                 holder.setValue(database.queryObject(selectSql,
                         selectArgs,
                         new ResponseHashIdMapper(),
                         false));
                 if (holder.getValue() == null) {
                     // Insert new hash record
                     final BindValues values = new BindValues();
                     values.put("account_uid", accountUid);
                     values.put("response_hash", responseHashHex.trim().toLowerCase(Locale.US));
                     values.put("response_size", responseSize);
                     // The id returned by insert becomes the hash_id for the request row written
                     // in the second step.
                     holder.setValue(database.insert("response_hash", values));
                 }
             }
         });

         // This check only runs when the JVM has assertions enabled.
         assert holder.getValue() != null;

         super.refresh(new Refreshable() {
             @Override
             public void refresh() throws SQLException {
                 final String selectSql = QueryBuilder.buildSelect(
                         "response_hash_request",
                         new String[] {"_id"},  /* columns[] */
                         "request_url=?" +
                                 " AND " +
                                 "request_headers=?" +
                                 " AND " +
                                 "hash_id=?",
                         BlacklistColumns.GROUP_BY,
                         BlacklistColumns.HAVING,
                         BlacklistColumns.ORDER_BY,
                         BlacklistColumns.LIMIT);
                 // The URL and headers are trimmed and lowercased before use, the same way as the
                 // hash. A request row is added only when no row already has this url, headers and
                 // hash_id. Rows written this way are therefore unique on those three values, so
                 // findAccountStats' count above 1 counts distinct requests that received the same
                 // response.
                 final String[] selectArgs = new String[] {
                         requestUrl.trim().toLowerCase(Locale.US),
                         requestHeaders.trim().toLowerCase(Locale.US),
                         Long.toString(holder.getValue())
                 };
                 final Long requestId = database.queryObject(selectSql,
                         selectArgs,
                         new ResponseHashIdMapper(),
                         false);
                 if (requestId == null) {
                     // Insert new hash request record
                     final BindValues values = new BindValues();
                     values.put("request_url", requestUrl.trim().toLowerCase(Locale.US));
                     values.put("request_headers", requestHeaders.trim().toLowerCase(Locale.US));
                     values.put("hash_id", holder.getValue());
                     database.insert("response_hash_request", values);
                 }
             }
         });
     }

    /**
     * Maps account id, request count and request bytes.
     */
    public static final class AccountStatsMapper implements CursorMapper {

        /**
         * {@inheritDoc}
         */
        @Override
        public Object map(final RowCursor c) throws SQLException {
            final RepeatResponseStats result = new RepeatResponseStats();
            result.acctUid = c.getInt("account_uid");
            result.repeatResponseTotalCount = c.getLong("total_count");
            result.repeatResponseTotalBytes = c.getLong("total_bytes");

            return result;
        }
    }

    /**
     * Maps the primary key value.
     */
    public static final class ResponseHashIdMapper implements CursorMapper {

        /**
         * {@inheritDoc}
         */
        @Override
        public Object map(final RowCursor c) throws SQLException {
            // The primitive long is autoboxed when returned as Object, which lets the callers
            // receive it as a Long.
            final long result = c.getLong("_id");

            return result;
        }
    }
}
