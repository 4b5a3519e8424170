/*
 * Wraps a control message for the agent channel. It holds method-name and content-type constants,
 * plus typed accessors that read and write the inherited fields and the recognizedHeaders map.
 * Header-backed properties are stored under AgentRequestHeader keys, so one map carries the
 * disabled reason, blacklist version, FCM token and content format. Text, bytes and response code
 * are plain inherited fields.
 */
package com.velledex.agent.messaging;

import com.velledex.agent.messaging.model.CommonControlMessage;
import com.velledex.agent.messaging.model.ContentFormat;

public class AgentControlMessage extends CommonControlMessage {

    public static final String METHOD_CHECK_CLIENT_ENABLED = "checkClientEnabled";
    public static final String METHOD_POST_LOGS = "postLogs";
    public static final String METHOD_PRE_BOOTSTRAP = "preBootstrap";
    public static final String METHOD_BOOTSTRAP_CHECKIN = "bootstrapCheckin";
    public static final String METHOD_GET_AGENT_MESSAGE = "getAgentMessage";
    public static final String METHOD_APPROVE_DETAILED_STATS = "approveDetailedStats";
    public static final String METHOD_USER_DISABLED_CF = "userDisabledCacheFront";
    public static final String METHOD_CHECK_FOR_PR = "checkForPR";
    
    public static final String EXCESSIVE_RESTARTS = "excessive restarts";
    public static final String CONTENT_TYPE_APPLICATION_ZIP = "application/zip";
    public static final String CONTENT_TYPE_TEXT_XML = "text/xml";

    /**
     * Returns null when no AUTO_DISABLED entry is present; any stored value is cast to String.
     */
    public String getDisabledReason() {
        return (String)recognizedHeaders.get(AgentRequestHeader.AUTO_DISABLED);
    }

    public void setDisabledReason(String val) {
        recognizedHeaders.put(AgentRequestHeader.AUTO_DISABLED, val);
    }

    public String getContentText() {
        return contentText;
    }

    public void setContentText(String contentText) {
        this.contentText = contentText;
    }

    public byte[] getContentBytes() {
        return contentBytes;
    }

    public void setContentBytes(byte[] contentBytes) {
        this.contentBytes = contentBytes;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }
    
    public String getBlacklistVersion() {
        return (String)recognizedHeaders.get(AgentRequestHeader.BLACKLIST_VERSION);
    }

    public void setBlacklistVersion(String val) {
        recognizedHeaders.put(AgentRequestHeader.BLACKLIST_VERSION, val);
    }
    
    public String getFcmToken() {
        return (String)recognizedHeaders.get(AgentRequestHeader.FCM_TOKEN);
    }

    public void setFcmToken(String val) {
        recognizedHeaders.put(AgentRequestHeader.FCM_TOKEN, val);
    }
    
    public ContentFormat getContentFormat() {
        // The format is kept as its enum constant name, which setContentFormat writes with name()
        // and this reads back through valueOf. valueOf throws IllegalArgumentException for any
        // string that is not an exact constant name.
        String formatStr = (String)recognizedHeaders.get(AgentRequestHeader.CONTENT_FORMAT);
        return (formatStr == null) ? null : ContentFormat.valueOf(formatStr);
    }

    public void setContentFormat(ContentFormat format) {
        // A null format throws NullPointerException here, so a format cannot be cleared through
        // this setter.
        recognizedHeaders.put(AgentRequestHeader.CONTENT_FORMAT, format.name());
    }
}
