/*
 * Collects named values for an insert or update, recording for each key the Java type of the put
 * overload that stored it, so a caller can bind values by type.
 */
package com.velledex.common.db.query;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class BindValues
{
    /**
     * LinkedHashMap keeps keys in first-put order, and putting an existing key again replaces its
     * type and value without moving it.
     */
    private final Map<String, Class<?>> types = new LinkedHashMap<String, Class<?>>();
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    public final BindValues put(String key, Integer value)
    {
        this.types.put(key, Integer.class);
        this.values.put(key, value);
        return this;
    }

    public final BindValues put(String key, String value)
    {
        this.types.put(key, String.class);
        this.values.put(key, value);
        return this;
    }

    public final BindValues put(String key, Double value)
    {
        this.types.put(key, Double.class);
        this.values.put(key, value);
        return this;
    }

    public final BindValues put(String key, Long value)
    {
        this.types.put(key, Long.class);
        this.values.put(key, value);
        return this;
    }

    public final Class<?> getType(String key)
    {
        return this.types.get(key);
    }

    /**
     * The unmodifiable map is a view, so later puts still show through it.
     */
    public final Map<String, Object> getValues()
    {
        return Collections.unmodifiableMap(this.values);
    }
}
