/*
 * Serializable holder for agent credential data: a realm, a password, an expiry date and a
 * generation counter. It has a toString that formats all four.
 */
package com.velledex.agent.messaging.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AgentAuthForClient implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private String dcpRealm;
	private String dcpPassword;
	/**
	 * A mutable Date stored by reference, so changes made through the caller's object show up
	 * here.
	 */
	private Date passwordExpiration;
	/**
	 * A boxed Integer, so it is null until set and prints as "null".
	 */
	private Integer generationCount;

	public String getDcpRealm() {
		return dcpRealm;
	}

	public void setDcpRealm(String dcpRealm) {
		this.dcpRealm = dcpRealm;
	}

	public String getDcpPassword() {
		return dcpPassword;
	}

	public void setDcpPassword(String dcpPassword) {
		this.dcpPassword = dcpPassword;
	}

	public Date getPasswordExpiration() {
		return passwordExpiration;
	}

	public void setPasswordExpiration(Date passwordExpiration) {
		this.passwordExpiration = passwordExpiration;
	}

	public Integer getGenerationCount() {
		return generationCount;
	}

	public void setGenerationCount(Integer generationCount) {
		this.generationCount = generationCount;
	}

	/**
	 * A new SimpleDateFormat is created on each call, so no formatter instance is shared between
	 * threads. A null expiration is written as "null" rather than passed to format, which would
	 * throw.
	 */
	@Override
	public String toString() {
		SimpleDateFormat f = new SimpleDateFormat("MM-dd-yyyy hh:mm:ss");
		return "DCP Realm: " + dcpRealm + " password: " + dcpPassword + " passwordExpiration: "
				+ (passwordExpiration == null ? "null" : f.format(passwordExpiration))
				+ " generationCount: " + generationCount;
	}

}
