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
}
