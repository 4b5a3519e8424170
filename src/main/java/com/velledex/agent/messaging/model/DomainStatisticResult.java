/*
 * Carries domain statistics an agent uploads, registered with Jackson under the type name
 * DomainStatisticResult. As a Message it reports a fixed type taken from
 * MoboPostLogType.DOMAIN_STATISTICS and is never real time. Its fields are public as well as
 * exposed through accessors.
 */
package com.velledex.agent.messaging.model;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.velledex.agent.messaging.MoboPostLogType;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * Domain statistics results uploaded by the client.
 */
@JsonTypeName("DomainStatisticResult")
@JsonDeserialize(as = DomainStatisticResult.class)
public class DomainStatisticResult implements Message, Serializable {
  private static final long serialVersionUID = 1L;

  // list of Domain Statistics
  public List<DomainStatisticFromClient> domainStatisticList = null;

  public String agentGuid;

  public Long serverDateTimeMillis;

  public DomainStatisticResult() {
  }

  /**
   * A null list reads as an empty list, so callers can loop without a null check; that empty list
   * is immutable, so adding to the result throws UnsupportedOperationException until a real list
   * is set.
   */
  public List<DomainStatisticFromClient> getDomainStatisticList() {
    if (domainStatisticList == null) {
      return Collections.emptyList();
    } else {
      return domainStatisticList;
    }
  }

  public void setDomainStatisticList(List<DomainStatisticFromClient> domainStatisticList) {
    this.domainStatisticList = domainStatisticList;
  }

  public String getAgentGuid() {
    return agentGuid;
  }

  public void setAgentGuid(String agentGuid) {
    this.agentGuid = agentGuid;
  }

  @Override
  public String getMessageType() {
    return MoboPostLogType.DOMAIN_STATISTICS.getMessageTypeString();
  }

  @Override
  public Long getServerDateTimeMillis() {
    return serverDateTimeMillis;
  }

  @Override
  public void setServerDateTimeMillis(Long serverDateTimeMillis) {
    this.serverDateTimeMillis = serverDateTimeMillis;
  }

  @Override
  public boolean isRealTime() {
    return false;
  }
}
