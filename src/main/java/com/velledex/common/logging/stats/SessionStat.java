package com.velledex.common.logging.stats;

/**
 * Stat for one session; sessionId is never set here, so keys end in "-null".
 */
public class SessionStat extends AbstractStat
{
    private Long sessionId = null;

    public final String key()
    {
        return SessionStat.class.getName() + "-" + sessionId;
    }

    public final String describe()
    {
        return SessionStat.class + "-" + url;
    }
}
