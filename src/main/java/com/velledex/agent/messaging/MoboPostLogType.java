/*
 * Pairs each kind of posted record with the string that getMessageTypeString returns, which serves
 * as a Message's type. MoboLoggingEventMessage, for example, reports the string of LOG_EVENT.
 */
package com.velledex.agent.messaging;

public enum MoboPostLogType {
    
    STATS("mobo"),
    AGENT_UTIL("agentUtil"),
    SYSTEM_INFO("systemInfo"),
    LOG_EVENT("moboLogEvent"),
    NON_MOBO_SUMMARY("nonMoboStatSummary"),
    DOMAIN_STATISTICS("domainStatistics"),
    WIFI_SESSIONS("wifiSessions"),
    NETWORK_ACCESS_POINT("networkAccessPoint"),
    FCM_TOPIC_TRANSACTION("fcmTopicTransaction"),
    FCM_FORWARD_MESSAGE_TO_CLIENT("fcmForwardMessgeToClient");
    
    private final String msgTypeString;

    private MoboPostLogType(String msgTypeString)
    {
        this.msgTypeString = msgTypeString;
    }
    
    
    public final String getMessageTypeString()
    {
        return this.msgTypeString;
    }

}
