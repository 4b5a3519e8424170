package com.velledex.common.logging.stats;

/**
 * Stat for one session; key uses the session id, so sessions started without one share the key
 * ending in "-null".
 */
public class SessionStat extends AbstractStat
{
    private Long sessionId = null;

    public SessionStat()
    {
    }

    public SessionStat(final Long sessionId)
    {
        this.sessionId = sessionId;
    }

    public final String key()
    {
        return SessionStat.class.getName() + "-" + sessionId;
    }

    public final String describe()
    {
        return SessionStat.class + "-" + url;
    }
}
