/*
 * Configures category blacklisting with three lists of category names (malware, phishing, porn), a
 * bit-flag enum over those groups, and enabled and available flags. getBlacklistCategories turns a
 * level read from Preferences into the union of names to block. mapDbCategory goes the other way,
 * placing a single name into one group. validate() checks only that the feature is not enabled
 * while unavailable.
 */
package com.velledex.common.config;

import com.velledex.core.Preferences;
import com.velledex.core.PreferenceKey;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class BlacklistConfig implements MoboConfigBase {
    private static final long serialVersionUID = -1442209710872066543L;

    private boolean enabled = true;

    private boolean available = true;

    /**
     * Bit flags 1 | 2 = 3, meaning malware and phishing. getBlacklistCategories does not read this
     * field; it takes the level from preferences instead.
     */
    private int blacklistCategory =
            BlacklistCategories.CATEGORY_MALWARE.getValue() | BlacklistCategories.CATEGORY_PHISHING
                    .getValue();

    private String[] malwareCategories = new String[]{"malware"};

    /**
     * Empty by default, so an enabled phishing bit adds no names, and mapDbCategory cannot return
     * CATEGORY_PHISHING until names are set.
     */
    private String[] phishingCategories = new String[]{};

    private String[] pornCategories = new String[]{"porn"};

    private long temporaryTTL = 60;

    private boolean enableRequestLevelBlacklist = true;

    /**
     * Each value is a distinct power of two (or 0), so a set of groups fits in one int; e.g.
     * malware + porn = 1 | 4 = 5.
     */
    public enum BlacklistCategories {
        CATEGORY_NONE(0),
        CATEGORY_MALWARE(1),
        CATEGORY_PHISHING(2),
        CATEGORY_PORN(4);
        private final int value;

        BlacklistCategories(int value) {
            this.value = value;
        }

        public final int getValue() {
            return value;
        }

        /**
         * True when every bit of this constant is set in combo. With combo 5, MALWARE and PORN
         * return true and PHISHING returns false. CATEGORY_NONE has value 0, so it returns true
         * for any combo.
         */
        public final boolean isCategoryEnabled(int combo) {
            return ((combo & this.value) == this.value);
        }

        /**
         * Compares the decimal text of intValue with this constant's value, so "2" equals
         * CATEGORY_PHISHING. Null or non-numeric text makes Integer.valueOf throw, which is caught
         * and gives false. The local value shadows the field of the same name.
         */
        public final boolean isEqual(String intValue) {
            try {
                int value = Integer.valueOf(intValue);
                return value == this.value;
            } catch (Exception ex) {
                return false;
            }
        }

        /**
         * Adds the value of each recognised entry: {"1", "4", "abc"} gives 5. "0" and unparseable
         * entries add nothing, and null or empty input gives 0. Entries are compared by their
         * parsed number, so distinct strings such as "1" and "01" are both added, giving 2.
         */
        public static int getEnabledCategories(Set<String> blacklistCategories) {
            int enabledCategories = BlacklistCategories.CATEGORY_NONE.getValue();
            if (blacklistCategories != null && !blacklistCategories.isEmpty()) {
                for (String category : blacklistCategories) {
                    if (BlacklistCategories.CATEGORY_MALWARE.isEqual(category)) {
                        enabledCategories += BlacklistCategories.CATEGORY_MALWARE.getValue();
                    } else if (BlacklistCategories.CATEGORY_PHISHING.isEqual(category)) {
                        enabledCategories += BlacklistCategories.CATEGORY_PHISHING.getValue();
                    } else if (BlacklistCategories.CATEGORY_PORN.isEqual(category)) {
                        enabledCategories += BlacklistCategories.CATEGORY_PORN.getValue();
                    }
                }
            }
            return enabledCategories;
        }
    }

    @Override
    public void validate() throws IllegalArgumentException {
        // Throws IllegalStateException, not the declared IllegalArgumentException, when the
        // feature is enabled but not available. Every other combination passes.
        if (enabled && !available)
            throw new IllegalStateException("BlacklistConfig cannot be enabled but not available");
    }

    public String[] getMalwareCategories() {
        // This and the other two category getters report a null list as a new empty array, so
        // callers can iterate without a null check. A non-null list is returned as the stored
        // array.
        if (malwareCategories == null) {
            return new String[0];
        }
        return malwareCategories;
    }

    public void setMalwareCategories(String[] blackListedCategories) {
        this.malwareCategories = blackListedCategories;
    }

    public String[] getPornCategories() {
        if (pornCategories == null) {
            return new String[0];
        }
        return pornCategories;
    }

    public void setPornCategories(String[] pornCategories) {
        this.pornCategories = pornCategories;
    }

    public String[] getPhishingCategories() {
        if (phishingCategories == null) {
            return new String[0];
        }
        return phishingCategories;
    }

    public void setPhishingCategories(String[] phishingCategories) {
        this.phishingCategories = phishingCategories;
    }

    public int getBlacklistCategory() {
        return blacklistCategory;
    }

    public void setBlacklistCategory(int blacklistCategory) {
        this.blacklistCategory = blacklistCategory;
    }

    /**
     * Returns no names when BLACKLIST_ENABLED is false, whatever the level. Otherwise, level 5
     * with the default lists gives {"malware", "porn"}. The HashSet drops names shared between
     * lists, and the order of the returned array is not fixed.
     */
    public String[] getBlacklistCategories(Preferences preferences) {
        Set<String> blacklistCategories = new HashSet<String>();
        if (preferences.getBoolean(PreferenceKey.BLACKLIST_ENABLED)) {
            int blacklistCategory = preferences.getInt(PreferenceKey.BLACKLIST_LEVEL);
            if (BlacklistCategories.CATEGORY_MALWARE.isCategoryEnabled(blacklistCategory)) {
                blacklistCategories.addAll(Arrays.asList(getMalwareCategories()));
            }
            if (BlacklistCategories.CATEGORY_PHISHING.isCategoryEnabled(blacklistCategory)) {
                blacklistCategories.addAll(Arrays.asList(getPhishingCategories()));
            }
            if (BlacklistCategories.CATEGORY_PORN.isCategoryEnabled(blacklistCategory)) {
                blacklistCategories.addAll(Arrays.asList(getPornCategories()));
            }
        }
        return blacklistCategories.toArray(new String[0]);
    }

    public BlacklistCategories mapDbCategory(String dbCategory) {
        // Porn is tested before phishing, so a name in both lists maps to CATEGORY_PORN. Any name
        // in neither list maps to CATEGORY_MALWARE.
        if (isInCategory(dbCategory, pornCategories)) {
            return BlacklistCategories.CATEGORY_PORN;
        }
        if (isInCategory(dbCategory, phishingCategories)) {
            return BlacklistCategories.CATEGORY_PHISHING;
        }
        // Categories that match no other list map to malware
        return BlacklistCategories.CATEGORY_MALWARE;
    }

    private boolean isInCategory(String category, String[] categories) {
        if (categories != null) {
            for (String otherCategory : categories) {
                // equals is called on the argument, so a null category throws NullPointerException
                // once a non-null list has any entry. A null list is treated as empty.
                if (category.equals(otherCategory)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @param temporaryTTL the temporaryTTL to set
     */
    public void setTemporaryTTL(long temporaryTTL) {
        this.temporaryTTL = temporaryTTL;
    }

    /**
     * @return the temporaryTTL
     */
    public long getTemporaryTTL() {
        return temporaryTTL;
    }

    /**
     * @param enabled the enabled to set
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @return the enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnableRequestLevelBlacklist(boolean enableRequestLevelBlacklist) {
        this.enableRequestLevelBlacklist = enableRequestLevelBlacklist;
    }

    public boolean isEnableRequestLevelBlacklist() {
        return enableRequestLevelBlacklist;
    }

    /**
     * @param available the available to set
     */
    public void setAvailable(boolean available) {
        this.available = available;
    }

    /**
     * @return the available
     */
    public boolean isAvailable() {
        return available;
    }
}
