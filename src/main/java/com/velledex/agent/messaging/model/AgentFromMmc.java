package com.velledex.agent.messaging.model;

import java.io.Serializable;

/**
 * Body of the agents-from-MMC call; the client reads no field of it.
 */
public class AgentFromMmc implements Serializable {

    /**
     * Changing it stops earlier serialized instances from being read back.
     */
    private static final long serialVersionUID = 1L;
}
