/*
 * Enumerates the header keys written into agent responses, each bound to its wire token, with
 * TOKEN_MAP resolving a token back to its constant. Unlike the request headers there is no value
 * parsing and getToken is final. A duplicate token fails enum initialization through the same
 * put-and-check loop.
 */
package com.velledex.agent.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum AgentResponseHeader {

    AGENT_GUID("agentGuid"),
    OWNER_GUID("ownerGuid"),
    HOST_NAME("hostName"),
    FORCE_UPDATE("forceUpdate"),
    UPDATED("updated"),
    CONTENT_LENGTH("contentLength"),
    CONTENT_TYPE("contentType"),
    BOKU_KEY("bokuKey"),
    AGENT_OID("agentOid"),
    SPRINT_CLIENT_ID("sprintClientId"),
    SPRINT_CLIENT_SECRET("sprintClientSecret");

    // one-time init of token map
    public static final Map<String, AgentResponseHeader> TOKEN_MAP;
    static {
        Map<String,AgentResponseHeader> tokens = new HashMap<String,AgentResponseHeader>();
        for (AgentResponseHeader header : values()) {
            if (tokens.put(header.getToken(), header) != null)
                throw new IllegalArgumentException("Duplicate token value: " + header.getToken());
        }
        TOKEN_MAP = Collections.unmodifiableMap(tokens);
    }

    private final String token;

    AgentResponseHeader(String token) {
        this.token = token;
    }

    public final String getToken() {
        return token;
    }
}
