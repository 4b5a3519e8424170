/*
 * Plain bean holding one network's Wi-Fi session counts for one session day, along with creation
 * and update times, read from JSON under the type name wifiSessionsFromClient. The four counts
 * split sessions by secured and boosted state. They are boxed, so each can be null as well as
 * zero. toString renders the session day and the creation time as dates for logging.
 */
package com.velledex.agent.messaging.model;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.text.SimpleDateFormat;

@JsonTypeName("wifiSessionsFromClient")
@JsonDeserialize(as=WifiSessionsFromClient.class)
public class WifiSessionsFromClient{

	private String networkId;
	private long sessionDate;
	private Long securedCount;
	private Long unsecuredCount;
	private Long securedBoostedCount;
	private Long unsecuredBoostedCount;
	private long createDate;
	private long updateDate;

	public WifiSessionsFromClient () {

	}

	/**
	 * Takes the fields in declaration order: network id, session day, the secured, unsecured,
	 * secured-boosted and unsecured-boosted counts, then the create and update times.
	 */
	public WifiSessionsFromClient (String id, long sessDay, Long securedCnt,
			Long unsecuredCnt, Long securedBoostedCnt, Long unsecuredBoostedCnt,
			long createDt, long updateDt) {
		this.networkId = id;
		this.sessionDate = sessDay;
		this.securedCount = securedCnt;
		this.unsecuredCount = unsecuredCnt;
		this.securedBoostedCount = securedBoostedCnt;
		this.unsecuredBoostedCount = unsecuredBoostedCnt;
		this.createDate = createDt;
		this.updateDate = updateDt;
	}


	public String getNetworkId() {
		return networkId;
	}

	public void setNetworkId(String id) {
		this.networkId = id;
	}

	public long getSessionDate() {
		return sessionDate;
	}

	public void setSessionDate(long day) {
		this.sessionDate = day;
	}

	public Long getSecuredCount() {
		return securedCount;
	}

	public void setSecuredCount(Long count) {
		this.securedCount = count;
	}

	public Long getUnsecuredCount() {
		return unsecuredCount;
	}

	public void setUnsecuredCount(Long count) {
		this.unsecuredCount = count;
	}

	public Long getSecuredBoostedCount() {
		return securedBoostedCount;
	}

	public void setSecuredBoostedCount(Long count) {
		this.securedBoostedCount = count;
	}

	public Long getUnsecuredBoostedCount() {
		return unsecuredBoostedCount;
	}

	public void setUnsecuredBoostedCount(Long count) {
		this.unsecuredBoostedCount = count;
	}

	public long getCreateDate() {
		return createDate;
	}

	public void setCreateDate(long dt) {
		this.createDate = dt;
	}

	public long getUpdateDate() {
		return updateDate;
	}

	public void setUpdateDate(long dt) {
		this.updateDate = dt;
	}
	
	@Override
	public String toString() {
		// Fresh formatters are made on each call because SimpleDateFormat instances keep internal
		// state and are not thread-safe. Both format in the JVM's default time zone.
		SimpleDateFormat sdfDay = new SimpleDateFormat ("MM-dd-yyyy");
		SimpleDateFormat sdfMillis = new SimpleDateFormat ("MM-dd-yyyy hh:mm:ss");
		StringBuilder sb = new StringBuilder();
		sb.append("networkId=");
		sb.append(this.networkId);
		sb.append(", Day=");
		sb.append(this.sessionDate);
		sb.append("(");
		// The long is boxed to a Long, which DateFormat.format(Object) reads as milliseconds since
		// the epoch. The raw value is printed just before this formatted day.
		String formattedDate = sdfDay.format(this.sessionDate);
		sb.append(formattedDate);
		sb.append(")");
		sb.append(", securedCount=");
		sb.append(this.securedCount);
		sb.append(", unsecuredCount=");
		sb.append(this.unsecuredCount);
		sb.append(", securedBoostedCount=");
		sb.append(this.securedBoostedCount);
		sb.append(", unsecuredBoostedCount=");
		sb.append(this.unsecuredBoostedCount);
		sb.append(", createDate=");
		// Read as epoch milliseconds like the session day, but formatted with a time of day.
		formattedDate = sdfMillis.format(this.createDate);
		sb.append(formattedDate);
		return sb.toString();
	}	
}
