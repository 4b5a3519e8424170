package com.velledex.common.logging.stats;

/**
 * Stat for one handle; key uses the handle id, while describe groups history by URL.
 */
public class HandleStat extends AbstractStat
{
    public Long handleId = null;

    public HandleStat()
    {
    }

    public HandleStat(final Long handleId)
    {
        this.handleId = handleId;
    }

    public final String key()
    {
        // A null id gives a key ending in "-null", so all id-less handles share one active slot.
        return HandleStat.class.getName() + "-" + handleId;
    }

    public final String describe()
    {
        if (url == null)
        {
            // Describe needs a URL because history is grouped by it.
            throw new AssertionError("Url is null for hInternetHandle: " + handleId);
        }
        // Uses the Class object, so the text starts with "class " followed by the name.
        return HandleStat.class + "-" + url;
    }
}
