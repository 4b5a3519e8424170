/*
 * Builds on the base task with a fixed task name, a list of plugin settings, a timeout and an
 * optional transaction id, and declares the result code strings.
 */
package com.velledex.agent.messaging.model;

import java.util.ArrayList;
import java.util.List;

public class AgentUtilTask extends AgentTask {

	private List<AgentPluginSetting> agentPluginSettingList;
	/**
	 * An int that stays 0 unless setTimeout is called.
	 */
	private int timeout;
    public static final String TASK_AGENT_UTIL  = "agentUtil";
    private Long transactionId;
	
	public static final String RESULT_CODE_OK = "OK";
	
	public static final String RESULT_CODE_FAILED = "FAILED";
	
	public static final String RESULT_CODE_TIMEDOUT = "TIMEDOUT";
	
	public static final String RESULT_CODE_MISCONFIGURED = "MISCONFIGURED";
	
	
	public AgentUtilTask() {
		super(TASK_AGENT_UTIL);
		agentPluginSettingList = new ArrayList<AgentPluginSetting>();
		// Null means no transaction id was assigned; passing it to a result's primitive long
		// setter would throw NullPointerException on unboxing.
		transactionId = null; //explicit setting
	}
	
	   public int getTimeout() {
	        return timeout;
	    }

	    public void setTimeout(int timeout) {
	        this.timeout = timeout;
	    }

	    public Long getTransactionId() {
	        return transactionId;
	    }

	    public void setTransactionId(Long transactionId) {
	        this.transactionId = transactionId;
	    }

	    public List<AgentPluginSetting> getAgentPluginSettingList() {
		return agentPluginSettingList;
	}


	public void addAgentPluginSetting(AgentPluginSetting agentPluginSetting) {
		this.agentPluginSettingList.add(agentPluginSetting);
	}


}
