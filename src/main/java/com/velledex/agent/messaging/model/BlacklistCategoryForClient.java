package com.velledex.agent.messaging.model;

import java.io.Serializable;

/**
 * Body of the blacklist category list and delete-subscription calls; the client reads no field of
 * it.
 */
public class BlacklistCategoryForClient implements Serializable {

    /**
     * Changing it stops earlier serialized instances from being read back.
     */
    private static final long serialVersionUID = 1L;
}
