/*
 * Wraps a package-set SqlStore so that each public data method follows one pattern: throw
 * IllegalStateException if no store is set, open the store, make exactly one call to it, then
 * check configuration again in a finally block. The store must be assigned to the field before any
 * method is called, and every operation issues its own open() call. Nothing in this class ever
 * closes the store.
 */
package com.velledex.cache4;

import com.velledex.n.sql.FileKey;
import com.velledex.common.cache3.SqlStore;

import java.sql.SQLException;
import java.util.List;

public final class CacheUsageManager {

    /**
     * Package-private and never assigned here, so code in the same package must set it; null means
     * unconfigured and makes every method throw.
     */
    SqlStore dataSource;


    /**
     * Runs at the start of each delegated operation, so the store receives open() once per call
     * and not once per manager.
     */
    public final void openDataSource()
            throws SQLException {
        if (dataSource != null) {
            dataSource.open();
        } else {
            throw new IllegalStateException("CacheUsageDataSource not configured");
        }
    }


    public final void assertConfigured() {
        if (dataSource == null) {
            throw new IllegalStateException("CacheUsageDataSource not configured");
        }
    }


    /**
     * Passes the store's count for the type straight through.
     */
    public final int getUsage(int type)
            throws SQLException {
        if (dataSource == null) {
            throw new IllegalStateException("CacheUsageDataSource not configured");
        }
        // The open call sits inside the try so the finally check runs even if opening fails; an
        // IllegalStateException thrown from finally would replace any pending SQLException.
        try {
            openDataSource();
            return dataSource.countFiles(type);
        } finally {
            assertConfigured();
        }
    }


    public final void saveUsage(int type,
                                FileKey key)
            throws SQLException {
        if (dataSource == null) {
            throw new IllegalStateException("CacheUsageDataSource not configured");
        }
        try {
            openDataSource();
            dataSource.upsertFile(type, key);
        } finally {
            assertConfigured();
        }
    }


    public final FileKey findEntry(int type,
                                   String address)
            throws SQLException {
        if (dataSource == null) {
            throw new IllegalStateException("CacheUsageDataSource not configured");
        }
        try {
            openDataSource();
            return dataSource.getFile(type, address);
        } finally {
            assertConfigured();
        }
    }


    public final void deleteUsages(int type,
                                   List<String> addresses)
            throws SQLException {
        // The null check comes before the empty-list check, so an unconfigured manager throws even
        // when there is nothing to delete.
        if (dataSource == null) {
            throw new IllegalStateException("CacheUsageDataSource not configured");
        }
        if (addresses.isEmpty()) {
            return; // Nothing to delete; skip opening the data source.
        }
        try {
            openDataSource();
            dataSource.deleteFiles(type, addresses);
        } finally {
            assertConfigured();
        }
    }


    public final long getUsageSize(int type)
            throws SQLException {
        if (dataSource == null) {
            throw new IllegalStateException("CacheUsageDataSource not configured");
        }
        try {
            openDataSource();
            return dataSource.getTotalUsage(type);
        } finally {
            assertConfigured();
        }
    }


    public final long getTotalSize()
            throws SQLException {
        if (dataSource == null) {
            throw new IllegalStateException("CacheUsageDataSource not configured");
        }
        try {
            openDataSource();
            return dataSource.getLastConsistencyCheckTime();
        } finally {
            assertConfigured();
        }
    }


    /**
     * The boxed return type passes the store's value through without unboxing.
     */
    public final Integer getCount()
            throws SQLException {
        if (dataSource == null) {
            throw new IllegalStateException("CacheUsageDataSource not configured");
        }
        try {
            openDataSource();
            return dataSource.getCurrentAccountAnalyze();
        } finally {
            assertConfigured();
        }
    }


    public final void clearUsage()
            throws SQLException {
        if (dataSource == null) {
            throw new IllegalStateException("CacheUsageDataSource not configured");
        }
        try {
            openDataSource();
            // The cast gives the null argument the static type Integer, so the call binds to a
            // parameter of that type.
            dataSource.setCurrentAccountAnalyze((Integer) null);
        } finally {
            assertConfigured();
        }
    }


}
