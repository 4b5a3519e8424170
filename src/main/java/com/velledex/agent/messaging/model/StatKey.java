package com.velledex.agent.messaging.model;

import java.io.Serializable;

/**
 * Each key has a persisted form and a separate transient form.
 */
public abstract class StatKey implements Serializable {

    private static final long serialVersionUID = 1L;
    
    /**
     * This is what we are going to persist.
     */
    public abstract String getPersistentKey();
    
    /**
     * The non-persisted form of the key.
     */
    public abstract String getTransientKey();

}
