package com.velledex.common.cache;

import java.util.HashMap;
import java.util.Map;

public final class IdNameMap {
    /**
     * Keys are Long ids, each mapped to its name.
     */
    private final Map<Long, String> nameById;

    public IdNameMap() {
        nameById = new HashMap<Long, String>();
    }

    /**
     * Records the name of the id; true when the id was not there before.
     */
    public synchronized boolean put(long id, String name) {
        final boolean added = !nameById.containsKey(id);
        nameById.put(id, name);
        return added;
    }
}
