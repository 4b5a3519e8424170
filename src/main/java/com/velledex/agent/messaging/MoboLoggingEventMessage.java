/*
 * Wraps one LogEntry, together with the agent GUID and its creation time, as a Message whose type
 * is the LOG_EVENT string and which reports itself as not real-time. create builds one: it rejects
 * a null entry and stamps the current time. equals and hashCode look only at the GUID and four
 * fields of the entry, so the timestamp never affects equality.
 */
package com.velledex.agent.messaging;

import com.velledex.agent.messaging.model.Message;
import com.velledex.common.logging.LogEntry;

import java.io.Serializable;

public class MoboLoggingEventMessage  implements Message, Serializable
{
    private static final long serialVersionUID = 1L;

    private LogEntry logEvent;
    
	private String agentGuid;
	
    /** date time this message was created */
    private Long serverDateTimeMillis;

    @Override
    public String getMessageType()
    {
        // Returns the type string through the enum, so it is defined in one place.
        return MoboPostLogType.LOG_EVENT.getMessageTypeString();
    }
    
    @Override
    public boolean isRealTime()
    {
        return false;
    }
    
    @Override
    public Long getServerDateTimeMillis() {
        return serverDateTimeMillis;
    }
    
    @Override
    public void setServerDateTimeMillis(Long serverDateTimeMillis) {
        this.serverDateTimeMillis = serverDateTimeMillis;
    }

	public LogEntry getLogEvent() {
		return logEvent;
	}

	public void setLogEvent(LogEntry logEvent)
	{
		this.logEvent = logEvent;
	}


	public String getAgentGuid() {
            return agentGuid;
	}

	public void setAgentGuid(String agentGuid) {
		this.agentGuid = agentGuid;
	}

	/**
	 * The null check runs after the object is constructed but before any field is set, so a null
	 * logEvent throws IllegalArgumentException and no message is returned. agentGuid is not
	 * checked and may be null.
	 */
	public static MoboLoggingEventMessage create(String agentGuid, LogEntry logEvent)
	{
	   MoboLoggingEventMessage message = new MoboLoggingEventMessage();
	   if(logEvent == null){
	       throw new IllegalArgumentException("Event cannot be null");
	   }
	   message.setAgentGuid(agentGuid);
	   message.setLogEvent(logEvent);
	   message.setServerDateTimeMillis(System.currentTimeMillis());
	   return message;
	}

    /**
     * A null agentGuid still adds a step with 0, but a null message, loggerName or threadName
     * skips its step entirely. serverDateTimeMillis is left out to match equals. For example, with
     * no GUID and no entry the result is 31 * 1 + 0 = 31.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((agentGuid == null) ? 0 : agentGuid.hashCode());
        if(logEvent != null){
            String message = logEvent.message;
            if(message != null){
                result = prime * result + message.hashCode();
            }
            result = prime * result + logEvent.maxLength;
            String loggerName = logEvent.loggerName;
            if(loggerName != null){
                result = prime * result + loggerName.hashCode();
            }
            String threadName = logEvent.threadName;
            if(threadName != null){
                result = prime * result + threadName.hashCode();
            }
        }
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
         MoboLoggingEventMessage other = (MoboLoggingEventMessage) obj;
        if (agentGuid == null)
        {
            if (other.agentGuid != null)
                return false;
        }
        else if (!agentGuid.equals(other.agentGuid))
            return false;
           
        if (logEvent == null)
        {
            if (other.logEvent != null)
                return false;
        }
        else if (logEvent != other.logEvent){
            if(other.logEvent == null)
                return false;
            if(logEvent.message != null){
                if(!logEvent.message.equals(other.logEvent.message))
                    return false;
            }else{
                if(other.logEvent.message != null)
                    return false;
            }
            if(logEvent.maxLength != other.logEvent.maxLength)
                return false;
            if(logEvent.loggerName != null){
                if(!logEvent.loggerName.equals(other.logEvent.loggerName))
                    return false;
            }else{
                if(other.logEvent.loggerName != null)
                    return false;
            }
            if(logEvent.threadName != null){
                if(!logEvent.threadName.equals(other.logEvent.threadName))
                    return false;
            }else{
                if(other.logEvent.threadName != null)
                    return false;
            }
        }
        return true; 
    }

}
