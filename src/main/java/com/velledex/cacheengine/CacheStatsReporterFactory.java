/*
 * A factory singleton whose get() builds a new CacheStatsComponent on each call. getInstance
 * returns the one shared factory.
 */
package com.velledex.cacheengine;

import dagger.internal.Factory;

public final class CacheStatsReporterFactory implements Factory {
    private static final CacheStatsReporterFactory instance = new CacheStatsReporterFactory();

    public static CacheStatsReporterFactory getInstance() {
        return instance;
    }

    @Override
    public final Object get() {
        return new CacheStatsComponent();
    }
}
