/*
 * Stores and reads network access point records in the network_access_point table and tracks
 * whether each one has been sent on to MMC. Two numeric columns drive that tracking: posted_to_mmc
 * and attempt_post_to_mmc_date. A row is returned by selectAllToPostToMmc only while both are 0.
 * markPostedToMmc and markPostAttempted write the caller's values into them, and clearPostedToMmc
 * and insertLocation reset them to 0. Every SELECT lists the columns gathered in the constructor,
 * and NetworkAccessPointMapper turns each result row into a CacheSummary.
 */
package com.velledex.common.cache.impl;

import com.velledex.common.cache3.ConnectionDao;
import com.velledex.common.cache3.Refreshable;
import com.velledex.common.cache3.StatisticDao;
import com.velledex.common.db.query.BindValues;
import com.velledex.common.db.query.CursorMapper;
import com.velledex.common.db.query.DatabaseProvider;
import com.velledex.common.db.query.RowCursor;
import com.velledex.common.cachestats.CacheSummary;
import com.velledex.common.db.schema.ColumnDefinition;
import com.velledex.common.database.schema.NetworkAccessPointTable;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.StringUtils;
import com.velledex.core.logging.LoggerFactory2;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

public class NetworkAccessPointDao extends BaseDao implements StatisticDao, ConnectionDao {

    private static final Logger logger = LoggerFactory2.INSTANCE.getLogger(NetworkAccessPointDao.class.getName());

    /**
     * Constructor; collects the column names of the network access point table.
     *
     * @param databaseProvider Database
     */
    public NetworkAccessPointDao(final DatabaseProvider databaseProvider) {
        super(databaseProvider);

        // Takes the names of the first 11 column definitions in table order. The table definition
        // must supply at least 11 columns, or the loop throws ArrayIndexOutOfBoundsException.
        final List<String> cols = new LinkedList<String>();
        final ColumnDefinition[] columns = NetworkAccessPointTable.createColumns();
        for (int i = 0; i < 11; i++) {
            cols.add(columns[i].name);
        }
        this.columns = cols.toArray(new String[] {});
    }

    /**
     * Column list shared by every SELECT in this class, so all queries return the same shape for
     * NetworkAccessPointMapper.
     */
    private final String[] columns;

    @Override
    public void clearPostedToMmc() throws SQLException {
        // Any Throwable, including runtime errors from the update, is logged and rethrown wrapped
        // in a SQLException, so callers only see the declared exception type.
        try {
            final BindValues values = new BindValues();
            values.put("posted_to_mmc", 0);
            values.put("attempt_post_to_mmc_date", 0);
            // The null WHERE clause and null arguments make this update apply to every row. Each
            // access point therefore becomes eligible again for selectAllToPostToMmc.
            final int rows = database.update("network_access_point",
                values,
                null,
                null);
            logger.warn("clearPostedToMMC: rows={}", rows);
        } catch (Throwable t) {
            logger.error("Database error", t);
            throw new SQLException(t);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void insertLocation(final long networkAccessPointId, final Double latitude, final Double longitude, final String wifiInfo)  throws SQLException {
        // Besides storing the coordinates and info text, the update resets both posting columns to
        // 0. The changed record is then picked up again by selectAllToPostToMmc.
        try {
            final BindValues values = new BindValues();
            values.put("latitude", latitude);
            values.put("longitude", longitude);
            values.put("more_info_client", wifiInfo);
            values.put("posted_to_mmc", 0);
            values.put("attempt_post_to_mmc_date", 0);
            final int rows = database.update("network_access_point",
                    values,
                    "_id = ?",
                    new String[] {String.valueOf(networkAccessPointId)});
            logger.warn("updateGpsLocation: id={}, latitude={}, longitude={}, wifiInfo={}",
                    networkAccessPointId, latitude, longitude, wifiInfo);
            // A zero row count means no row has that _id. It is only logged, so the caller gets no
            // error for an unknown id.
            if (rows == 0) {
                logger.warn("No NetworkAccessPoint found to update, id=" + networkAccessPointId);
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("NetworkAccessPoint Record updated: " + networkAccessPointId);
                }
            }
        } catch (Throwable t) {
            logger.error("Database error", t);
            throw new SQLException(t);
        }
    }

     /**
     * {@inheritDoc}
     */
    @Override
    public List<CacheSummary> selectAllToPostToMmc() throws SQLException {
        final StringBuilder sb = new StringBuilder();
        sb.append("SELECT ");
        sb.append(StringUtils.join(columns, ", "));
        sb.append(" FROM ");
        sb.append("network_access_point");
        String sql = sb.toString();
        // Both conditions must hold. A row that was posted, or that only had a post attempt
        // recorded, is left out until its columns are reset to 0.
        sql += " WHERE posted_to_mmc=0 ";
        sql += " AND attempt_post_to_mmc_date=0";

        logger.debug("selectAllToPostToMmc: sql='"+sql);

        // No bind arguments are passed, because the WHERE clause holds only literals.
        final List<CacheSummary> connections = database.queryList(sql, null, new NetworkAccessPointMapper());
        return connections;


    }


    /**
     * This retrieves the entry that matches bssid and ssid; moreInfo is not used
     * for the lookup. If no entry matches, a new row with those values is created.
     * A null bssid is looked up and stored as the text "null".
     *
     * {@inheritDoc}
     */
    @Override
    public CacheSummary findOrCreateAccessPoint(String bssid, final String ssid, final String moreInfo) throws SQLException {
        logger.warn(
                "findOrCreateAccessPoint bssid={}, ssid={}",
                bssid, ssid);

        CacheSummary result = new CacheSummary();

        // With neither identifier given, an empty CacheSummary is returned at once; nothing is
        // queried or inserted.
        if (bssid == null && ssid == null) {
            return result;
        }


        final StringBuilder query = new StringBuilder();
        query.append("SELECT ");
        query.append(StringUtils.join(columns, ", "));
        query.append(" FROM ");
        query.append("network_access_point");
        // The ssid condition is chosen by whether ssid is null. For null it uses IS NULL with no
        // placeholder, because comparing with = NULL would match nothing. The argument array below
        // must therefore contain one value in that case and two otherwise.
        final String where = " WHERE ap_type='A' " +
                " AND " +
                "network_access_point_id = ?" +
                " AND " +
                (ssid == null ? "network_id IS NULL" : "network_id = ?");
        final String sql = query + where;
        // bssid is replaced here, after the early return, so the lookup and the insert both use
        // the text "null". For example, bssid=null and ssid="home" queries with the arguments
        // {"null", "home"}.
        if (bssid == null) {
            bssid = "null";
        }
        final List<CacheSummary> results = database.queryList(sql, ssid == null ? new String[]{
                bssid
        } : new String[]{
                bssid,
                ssid
        }, new NetworkAccessPointMapper());
        // When duplicates exist, only a warning is logged and the first row returned by the query
        // is used.
        if (results.size() > 0) {
            if (results.size() > 1) {
                logger.warn("findOrCreateAccessPoint - found more than 1 entry for bssid={}, ssid={}",
                        bssid, ssid);
            }
            result = results.get(0);
        } else {
            // A new row starts at latitude and longitude 0 with both posting columns at 0, so it
            // counts as not yet posted. Only the id is set on the returned CacheSummary; its other
            // fields keep their defaults.
            final Double latitude = 0D;
            final Double longitude = 0D;

            final BindValues values = new BindValues();
            values.put("ap_type", "A");
            values.put("network_access_point_id", bssid);
            values.put("network_id", ssid);
            values.put("cell_type", (String) null);
            values.put("latitude", latitude);
            values.put("longitude", longitude);
            values.put("more_info_client", moreInfo);
            values.put("posted_to_mmc", 0);
            values.put("attempt_post_to_mmc_date", 0);
            values.put("create_date", System.currentTimeMillis());
            final long id = database.insert("network_access_point", values);
            result.id = id;

            logger.warn(
                    "findOrCreateAccessPoint Created new id={}, bssid={}, ssid={}",
                    id, bssid, ssid);
        }



        return result;
    }


    /**
     *{@inheritDoc}
     */
    @Override
    public int markPostedToMmc(final List<CacheSummary> connections, final long postToMmcDate)  throws SQLException {

        // An empty list returns 0 without calling refresh.
        if (connections.size() == 0) {
            return 0;
        }

        // A MutableInt is used because the anonymous Refreshable cannot assign to a local int. It
        // collects the row count across the loop.
        final MutableInt counter = new MutableInt();
        super.refresh(new Refreshable() {
            @Override
            public void refresh() throws SQLException {
                for (final CacheSummary connection : connections) {
                    try {
                        final BindValues values = new BindValues();
                        // The caller's postToMmcDate is stored in posted_to_mmc. Any non-zero
                        // value removes the row from selectAllToPostToMmc.
                        values.put("posted_to_mmc", postToMmcDate);
                        final int rows = NetworkAccessPointDao.this.database.update(
                                "network_access_point",
                                values,
                                "_id=?",
                                new String[] { String.valueOf(connection.id) });
                        // Adds the rows matched for each id. For example, three summaries whose
                        // ids all exist give 3, and an id with no row adds 0.
                        counter.add(rows);
                    } catch (RuntimeException e) {
                        // Runtime failures from the update are wrapped in a SQLException, because
                        // that is the only checked type refresh() may throw.
                        throw new SQLException(e);
                    }
                }
            }
        });
        return counter.intValue();


    }

    /**
     *{@inheritDoc}
     */
    @Override
    public int markPostAttempted(final List<CacheSummary> connections, final long attemptPostToMmcDate)  throws SQLException {

        // An empty list returns 0 without touching the database, as in markPostedToMmc.
        if (connections.size() == 0) {
            return 0;
        }

        final MutableInt counter = new MutableInt();
        super.refresh(new Refreshable() {
            @Override
            public void refresh() throws SQLException {
                for (final CacheSummary connection : connections) {
                    try {
                        final BindValues values = new BindValues();
                        // Only attempt_post_to_mmc_date is written; posted_to_mmc is left
                        // unchanged. A non-zero date alone is enough to exclude the row from
                        // selectAllToPostToMmc.
                        values.put("attempt_post_to_mmc_date", attemptPostToMmcDate);
                        final int rows = NetworkAccessPointDao.this.database.update(
                                "network_access_point",
                                values,
                                "_id=?",
                                new String[] { String.valueOf(connection.id) });
                        counter.add(rows);
                    } catch (RuntimeException e) {
                        throw new SQLException(e);
                    }
                }
            }
        });
        return counter.intValue();
    }



    /**
     *{@inheritDoc}
     */
    @Override
    public  CacheSummary findById(final long id) throws SQLException {


        // A missing id yields this empty CacheSummary rather than null, so callers must inspect
        // its fields to tell whether a row was found.
        CacheSummary result = new CacheSummary();

        final StringBuilder query = new StringBuilder();
        query.append("SELECT ");
        query.append(StringUtils.join(columns, ", "));
        query.append(" FROM ");
        query.append("network_access_point");
        final String where = " WHERE " +
                "_id" + "=?";
        final String sql = query + where;
        final List<CacheSummary> results = database.queryList(sql, new String[]{
                String.valueOf(id)
        }, new NetworkAccessPointMapper());
        if (results.size() > 0) {
            if (results.size() > 1) {
                logger.warn("findById - found more than 1 entry for id={}",
                        String.valueOf(id));
            }
            result = results.get(0);
        }

        return result;
    }



    /**
     * Map the full record.
     */
    public static final class NetworkAccessPointMapper implements CursorMapper {

        /**
         * {@inheritDoc}
         */
        @Override
        public Object map(final RowCursor c) throws SQLException {
            final CacheSummary result = new CacheSummary();

            // Each field is assigned only when c.getBoolean for its column returns true. Otherwise
            // the CacheSummary keeps its default value for that field.
            if (c.getBoolean ("_id")) {
                result.id = c.getLong("_id");
            }

            if (c.getBoolean ("ap_type")) {
                result.apType = c.getString("ap_type");
            }

            if (c.getBoolean("network_access_point_id")) {
                result.networkAccessPointId = c.getString("network_access_point_id");
            }

            if (c.getBoolean("network_id")) {
                result.networkId = c.getString("network_id");
            }

            if (c.getBoolean("cell_type")) {
                result.cellType = c.getString("cell_type");
            }

            if (c.getBoolean("latitude")) {
                result.latitude = c.getDouble("latitude");
            }

            if (c.getBoolean("longitude")) {
                result.longitude = c.getDouble("longitude");
            }


            if (c.getBoolean("more_info_client")) {
                result.moreInfoClient = c.getString("more_info_client");
            }

            if (c.getBoolean("posted_to_mmc")) {
                result.postedToMmc = c.getLong("posted_to_mmc");
            }


            if (c.getBoolean("attempt_post_to_mmc_date")) {
                result.attemptPostToMmcDate = c.getLong("attempt_post_to_mmc_date");
            }

            if (c.getBoolean("create_date")) {
                result.createDate = c.getLong("create_date");
            }

            return result;
        }
    }











}
