package com.velledex.common.identity;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.storage.base.StorageEntity;

import java.io.Serializable;
import java.util.Map;

/**
 * The stored preferences record of the cache engine: identity of the agent and its owner, and the
 * cache strategy and freshness settings. Kept in the object store (ODB or YAML), so its fields are
 * public and it has a no-argument constructor.
 */
public class Preferences extends StorageEntity implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    /**
     * How fresh a cached response must be before it is served; NEVER serves nothing from the cache.
     */
    public enum CacheMode {
        ALWAYS_FRESH,
        INTELLIGENTLY_FRESH,
        BROWSER_FRESH,
        NEVER
    }

    /**
     * The cache strategy set by the management console; constant names follow the console's
     * CacheMode so that valueOf maps one to the other.
     */
    public enum CacheStrategy {
        MAXIMUM(5),
        STANDARD(3),
        MINIMUM(1),
        CUSTOM(-1),
        MEASURE_ONLY(0);

        private final int enabledOptions;

        CacheStrategy(int enabledOptions) {
            this.enabledOptions = enabledOptions;
        }

        /**
         * The option presets of this strategy: options A to E are on in order up to the strategy's
         * level; option A, the base option, also stays on whenever cacheBase is set. CUSTOM has no
         * presets and returns all options off.
         */
        public StrategySettings getSettings(boolean cacheBase) {
            StrategySettings settings = new StrategySettings();
            settings.optionA = enabledOptions >= 1 || (cacheBase && enabledOptions > 0);
            settings.optionB = enabledOptions >= 2;
            settings.optionC = enabledOptions >= 3;
            settings.optionD = enabledOptions >= 4;
            settings.optionE = enabledOptions >= 5;
            return settings;
        }
    }

    /**
     * Option values of one cache strategy.
     */
    public static class StrategySettings {
        public boolean optionA;
        public boolean optionB;
        public boolean optionC;
        public boolean optionD;
        public boolean optionE;
    }

    public String ownerGuid = "";
    public String agentGuid = "";
    public String mcog;
    public String mcag;
    public long aoid;

    public boolean disabled;
    public boolean cacheEnabled = true;
    public boolean pendingSetup = true;
    public boolean syncCompleted;
    public boolean allowUserSites = true;
    public boolean confirmPwUpdate;
    public boolean encryptCache;
    public boolean encryptCacheTemplate;
    /** When logs were last posted to the console, in milliseconds. */
    public long lastPostLogsTime;
    /** When statistics were last posted to the console, in milliseconds. */
    public long lastMmcPostTime;
    /** Days on which the app was active, how many of them the console has been told, and when the count last grew. */
    public long daysActive;
    public long daysActiveLastPosted;
    public long daysActiveUpdateTime;
    /** Device properties (phone number, device id) as last reported, and the console's properties. */
    public Map<Name2, TimestampedValue> mobileProperties;
    public Map<String, String> serverProperties;

    public CacheMode cacheMode = CacheMode.INTELLIGENTLY_FRESH;
    public boolean allowStale = true;
    public boolean ignoreNoStore;
    public boolean useCachedOnInvalid;

    public CacheStrategy cacheStrategy = CacheStrategy.STANDARD;
    public boolean cacheBase = true;
    public boolean cacheOptionA = true;
    public boolean cacheOptionB = true;
    public boolean cacheOptionC = true;
    public boolean cacheOptionD;
    public boolean cacheOptionE;

    public Preferences() {
    }

    /**
     * Defaults taken from the global config: the engine starts enabled or disabled as it says.
     */
    public Preferences(GlobalConfig global) {
        this.disabled = !global.isEnabledDefault();
        this.cacheBase = global.getAutoBaseDefault();
    }

    public boolean isDisabled() {
        return disabled;
    }

    public boolean isEnabled() {
        return !disabled;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return "Preferences[owner=" + ownerGuid + ", agent=" + agentGuid + ", disabled=" + disabled
                + ", cacheMode=" + cacheMode + ", cacheStrategy=" + cacheStrategy + "]";
    }
}
