package com.velledex.agent.messaging.model;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * Serializable result holder; the statistic list starts empty rather than null, but
 * setStatisticList can replace it with null.
 */
public class StatisticResult implements Serializable {
	private static final long serialVersionUID = -8446439395602832240L;
	
	private LinkedList<Statistic> statisticList = new LinkedList<Statistic>();
	private AccountStat accountStat = null;
	private String statKeyType = null;

	private String url;
	
	
	/**
	 * @return the statisticList
	 */
	public LinkedList<Statistic> getStatisticList() {
		// Returns the live list, not a copy, so callers that add or remove entries change this
		// result directly.
		return statisticList;
	}

	/**
	 * @param statisticList the statisticList to set
	 */
	public void setStatisticList(LinkedList<Statistic> statisticList) {
		this.statisticList = statisticList;
	}

	/**
	 * @return the accountStat
	 */
	public AccountStat getAccountStat() {
		return accountStat;
	}

	/**
	 * @param accountStat the accountStat to set
	 */
	public void setAccountStat(AccountStat accountStat) {
		this.accountStat = accountStat;
	}

	/**
	 * @return the statKeyType
	 */
	public String getStatKeyType() {
		return statKeyType;
	}

	/**
	 * @param statKeyType the statKeyType to set
	 */
	public void setStatKeyType(String statKeyType) {
		this.statKeyType = statKeyType;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
