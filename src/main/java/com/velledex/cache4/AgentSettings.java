package com.velledex.cache4;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.core.Callback;

import java.util.List;

/**
 * Wi-Fi session and per-SSID security settings: warning counts, auto-secured SSIDs, the manually
 * secured SSID and the current Wi-Fi. Implemented by cacheengine.manager.WifiWarningTracker
 * (cacheengine.AutoSecureSettings).
 */
public interface AgentSettings {

    /** The larger of the two "proceed without" thresholds. */
    int getPort();

    /** SSIDs counted at least the insecure threshold. */
    List<String> getPendingItems();

    /**
     * The parameter tells whether secure Wi-Fi networks are whitelisted automatically.
     */
    void setEnabled(boolean isAutoWhitelistSecureWifis);

    /** Whether unsecured-network warnings are on. */
    boolean isRegistered();

    /** Whether joining this SSID starts a new Wi-Fi session. */
    boolean isEnabledFor(String ssid);

    /** Whether a warning is due for this SSID. */
    boolean hasPendingItem(String ssid);

    /** Records a connection to the SSID and returns its count. */
    int lookupCount(String ssid, boolean hasPass, int numberOfPreviousDays);

    void setRealm(String ssid);

    void setFilter(String ssid);

    void removeKey(String ssid);

    boolean hasFlag(String host, boolean isSecureConnection);

    void setCredentials(String ssid, String value, boolean autoSecure);

    Callback<String> getFilters();

    /** Called when Wi-Fi is joined. */
    void clearAll();

    /** Called when the connection type changes (leaving Wi-Fi). */
    void setConnectionType(ConnectionType type);

    /** The Wi-Fi session timeout in milliseconds. */
    long getLastUpdateMillis();

    /** The current Wi-Fi SSID. */
    String getHost();

    /** The current Wi-Fi BSSID, or null. */
    String getToken();

    /** Resets the counter of the SSID. */
    void setToken(String ssid);

    /** Removes the counter of the SSID. */
    boolean isUserNameSet(String ssid);

    /** Counts one more ignore of an open SSID. */
    void setHost(String ssid);

    boolean isKnownHost(String ssid);

    /** Stores the manually secured SSID. */
    void setProxy(String ssid);

    /** The manually secured SSID, "" when none. */
    String getUserName();

    /** Stores the time the manually secured SSID was left. */
    void setLastConnectTime(long time);

    long getLastSyncTime();

    /** Counts a boosted (double-tapped) connection on the SSID's Wi-Fi session of today. */
    void markDoubleTapped(String ssid);
}
