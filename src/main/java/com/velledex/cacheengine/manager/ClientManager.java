/*
 * Contract for controlling the client: activation, enablement, refresh and reset, applying one-off
 * flags, and requesting policy configuration delivered asynchronously through a callback.
 */
package com.velledex.cacheengine.manager;

import com.velledex.common.config.MoboConfig;
import com.velledex.core.Callback;

public interface ClientManager {
    void activate();

    void applyFlag(ClientFlag clientFlag);

    ManagerService getManager();

    String getServerAddress();

    void refresh();

    void reset();

    boolean queryPolicy(UsageRecorder usageRecorder, Callback<MoboConfig> callback);

    void setClientEnabled(boolean z);

    public enum ClientFlag {
        DISABLE_IPV6,
        REFRESH_DNS
    }
}
