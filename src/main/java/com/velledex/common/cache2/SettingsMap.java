/*
 * Stores settings as strings in a public HashMap and parses them back on read. Longs are stored as
 * decimal text. getInt and getLong both go through getString, so a missing key and an unparsable
 * value both end as a WrappedException.
 */
package com.velledex.common.cache2;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;

/**
 * Wrapper of map that contains settings
 */
public class SettingsMap {
    private static final Logger log = LoggerFactory2.INSTANCE
            .getLogger(SettingsMap.class.getName());

    public final Map<String, String> values = new HashMap<String, String>();

    public final void setString(String key, String value) {
        this.values.put(key, value);
    }

    public final void setLong(String key, long value) {
        this.values.put(key, Long.toString(value));
    }

    public final String getString(String key) throws WrappedException {
        String value = this.values.get(key);
        if (value == null) {
            throw new WrappedException(key + " not found");
        }
        return value;
    }

    public final int getInt(String key) throws WrappedException {
        String value = this.getString(key);
        try {
            // Text from setLong that exceeds int range, such as "5000000000", fails here even
            // though getLong would accept it.
            return Integer.valueOf(value);
        } catch (Exception e) {
            // With assertions enabled this throws AssertionError first, so the warning and the
            // WrappedException only happen when assertions are off.
            assert false;
            String msg = "Invalid value, key=" + key + " value=" + value;
            log.warn(msg, e);
            throw new WrappedException(msg);
        }
    }

    public final long getLong(String key) throws WrappedException {
        String value = this.getString(key);
        try {
            return Long.valueOf(value);
        } catch (Exception e) {
            assert false;
            String msg = "Invalid value, key=" + key + " value=" + value;
            log.warn(msg, e);
            throw new WrappedException(msg);
        }
    }
}
