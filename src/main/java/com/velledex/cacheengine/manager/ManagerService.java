/*
 * Contract for the service behind a client: registering and updating with results delivered to a
 * MoboConfig callback, toggling enablement, flushing, exposing a config store and opening content
 * streams.
 */
package com.velledex.cacheengine.manager;

import com.velledex.cache.ProxyContext;
import com.velledex.f.stats.ListenerTypes.ListenerFactoryBase;
import com.velledex.cache4.DynamicCacheAllocator;
import com.velledex.common.config.MoboConfig;
import com.velledex.core.Callback;
import com.velledex.q.error.LoadException;
import com.velledex.q.transfer.EntryReader;

import java.io.FileNotFoundException;

public interface ManagerService {
    DynamicCacheAllocator getConfigStore();

    void register(UsageRecorder usageRecorder, Callback<MoboConfig> callback);

    void update(UsageRecorder usageRecorder, Callback<MoboConfig> callback);

    void setEnabled(boolean z);

    void flush();

    /**
     * Declares FileNotFoundException and LoadException, so callers must handle an entry that is
     * missing or cannot be loaded.
     */
    ProxyContext openStream(String str, String str2, EntryReader entryReader, ListenerFactoryBase eventHandler) throws FileNotFoundException, LoadException;
}
