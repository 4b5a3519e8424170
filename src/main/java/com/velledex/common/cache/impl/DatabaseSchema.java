package com.velledex.common.cache.impl;

import com.velledex.common.db.query.Database;

import java.sql.SQLException;

/**
 * Describes one database file: its identity and version, and how to create, drop, check and
 * upgrade its tables.
 */
public interface DatabaseSchema {

    /**
     * Return the database filename.
     *
     * @return filename
     */
    String getDatabaseFilename();

    /**
     * Return the database name.
     *
     * @return database name
     */
    String getDatabaseName();

    /**
     * Return database version number.
     *
     * @return version
     */
    int getDatabaseVersion();

    /**
     * Create the table schema.
     *
     * @param database Database object
     * @throws SQLException If SQL error occurs
     */
    void createTables(Database database)
            throws SQLException;

    /**
     * Drop the table(s).
     *
     * @param database Database object
     * @throws SQLException If SQL error occurs
     */
    void dropTables(Database database)
            throws SQLException;

    /**
     * Check whether the existing table(s) are valid.
     *
     * @param database Database object
     * @return true if existing table(s) are valid
     * @throws SQLException If SQL error occurs
     */
    boolean isValid(Database database)
            throws SQLException;

    /**
     * Upgrade the schema.
     *
     * @param oldVersion Old schema version
     * @param newVersion New schema version
     * @param database Database object
     * @throws SQLException If SQL error occurs
     */
    void upgrade(Database database, int oldVersion, int newVersion)
            throws SQLException;
}
