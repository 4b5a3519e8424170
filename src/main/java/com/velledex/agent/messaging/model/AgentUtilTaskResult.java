/*
 * Describes the outcome of one utility task as a Message: success, result code, timing, optional
 * rich data and transaction id. Its message type is the same agent-util type the batching wrapper
 * uses, but this class reports itself as real time and the wrapper does not.
 */
package com.velledex.agent.messaging.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.velledex.agent.messaging.MoboPostLogType;

/**
 * 
 *  For the client to return task result information to the server.
 * 
 *       Things that are a given:  agentGuid, taskType, Message Type
 */
@JsonDeserialize(as = AgentUtilTaskResult.class)
public class AgentUtilTaskResult implements Message {
    /**
     * Starts false, so a result counts as a failure unless setSuccessFlag(true) is called.
     */
    private boolean successFlag = false;
    /**
     * This field, resultCode and resultData start as empty strings rather than null, so toString
     * and callers can use them until a setter stores null.
     */
    private String exceptionMessage = "";
    private String agentGuid;
    private String resultCode = ""; // see AgentUtilTask.RESULT_CODE_OK and
                                    // friends for values
    private long dateTimeMillis; // when the task was executed on the client side
    private long duration; // elapsed time from task start to end
    private String resultData = ""; // rich data from the task (as needed)
    /**
     * A primitive long, so it reads 0 until set and cannot hold the null that an AgentUtilTask
     * transaction id may carry.
     */
    private long transactionId;
    private String taskType;
    /**
     * Jackson names this property dryRun, taking the name from the isDryRun and setDryRun
     * accessors rather than from the private field.
     */
    private boolean isDryRun;

    /**
     * Boxed so that it can be null, which is its value until setServerDateTimeMillis runs.
     */
    private Long serverDateTimeMillis;

    public AgentUtilTaskResult() {
    }

    @Override
    public Long getServerDateTimeMillis() {
        return serverDateTimeMillis;
    }

    @Override
    public void setServerDateTimeMillis(Long serverDateTimeMillis) {
        this.serverDateTimeMillis = serverDateTimeMillis;
    }

    public String getAgentGuid() {
        return agentGuid;
    }

    public void setAgentGuid(String agentGuid) {
        this.agentGuid = agentGuid;
    }

    public String getTaskType() {
        return this.taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    @Override
    public String getMessageType() {
        // Shared with AgentUtilTaskResultWrapper, so the message type alone does not tell a single
        // result from a batch; isRealTime does.
        return MoboPostLogType.AGENT_UTIL.getMessageTypeString();
    }

    /******************************************************************/
    /* Methods unique to AgentUtilTaskResult */
    /******************************************************************/

    public boolean isSuccessFlag() {
        return successFlag;
    }

    public void setSuccessFlag(boolean successFlag) {
        this.successFlag = successFlag;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }

    public void setExceptionMessage(String exceptionMessage) {
        this.exceptionMessage = exceptionMessage;
    }

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public long getDateTimeMillis() {
        return dateTimeMillis;
    }

    public void setDateTimeMillis(long dateTimeMillis) {
        this.dateTimeMillis = dateTimeMillis;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getResultData() {
        return resultData;
    }

    public void setResultData(String resultData) {
        this.resultData = resultData;
    }

    public long getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(long transactionId) {
        this.transactionId = transactionId;
    }

    public boolean isDryRun() {
        return isDryRun;
    }

    public void setDryRun(boolean dryRun) {
        this.isDryRun = dryRun;
    }


    @Override
    public String toString() {
			// Logs only identity, outcome and error text; duration, timing, transaction id and
			// resultData are left out.
			return "agentGuid=" + getAgentGuid() + " taskType=" + getTaskType() + " successFlag=" + isSuccessFlag() + " resultCode=" + getResultCode() + " exceptionMsg="
					+ getExceptionMessage();
    }

    @Override
    public boolean isRealTime() {
        return true;
    }

}
