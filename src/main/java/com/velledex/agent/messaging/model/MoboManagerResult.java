/*
 * Carries one agent's manager report: disk space, per-account usage keyed by AccountStat, and a
 * list of StatisticResult entries. It is sent as a Message that Jackson always deserializes into
 * this concrete class. The agent GUID and the server timestamp travel with the report, and every
 * instance reports itself as not real-time with the fixed message type "mobo".
 */
package com.velledex.agent.messaging.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@JsonDeserialize(as = MoboManagerResult.class)
public class MoboManagerResult implements Message, Serializable {

    private static final long serialVersionUID = 1L;

    private String agentGuid;
    private Long serverDateTimeMillis;

    /**
     * These three payload fields start as null, meaning "not reported". Only the statistic list
     * getter replaces null with an empty value; the disk space and account map getters hand null
     * straight back.
     */
    private Long diskSpace = null;
    private Map<AccountStat, AccountUsageStat> accountUsageResultMap = null;
    private List<StatisticResult> statisticResultList = null;

    public MoboManagerResult() {
    }

    public Long getDiskSpace() {
        return diskSpace;
    }

    public void setDiskSpace(Long diskSpace) {
        this.diskSpace = diskSpace;
    }

    public Map<AccountStat, AccountUsageStat> getAccountUsageResultMap() {
        return accountUsageResultMap;
    }

    public void setAccountUsageResultMap(Map<AccountStat, AccountUsageStat> accountUsageResultMap) {
        this.accountUsageResultMap = accountUsageResultMap;
    }

    public List<StatisticResult> getStatisticResultList() {
        // Collections.emptyList() is immutable, so a caller that adds to the returned list when
        // nothing was set gets an UnsupportedOperationException. To fill the list, pass one to
        // setStatisticResultList.
        if (statisticResultList == null) {
            return Collections.emptyList();
        } else {
            return statisticResultList;
        }
    }

    public void setStatisticResultList(List<StatisticResult> statisticResultList) {
        this.statisticResultList = statisticResultList;
    }

    public String getAgentGuid() {
        return agentGuid;
    }

    public void setAgentGuid(String agentGuid) {
        this.agentGuid = agentGuid;
    }

    @Override
    public Long getServerDateTimeMillis() {
        return serverDateTimeMillis;
    }

    @Override
    public void setServerDateTimeMillis(Long serverDateTimeMillis) {
        this.serverDateTimeMillis = serverDateTimeMillis;
    }

    /**
     * Fixed at false for every instance, whatever the payload holds.
     */
    @Override
    public boolean isRealTime() {
        return false;
    }

    @Override
    public String getMessageType() {
        return "mobo";
    }
}
