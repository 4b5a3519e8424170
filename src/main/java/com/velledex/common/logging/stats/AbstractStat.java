package com.velledex.common.logging.stats;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.net.CacheKey;

import java.io.Serializable;
import java.net.MalformedURLException;

/**
 * Base of all stats: key identifies one active measurement, describe names the history series it
 * joins.
 */
public abstract class AbstractStat implements Serializable
{
    public String url;
    public StatRecord statRecord;

    private String cachedUrl;
    private boolean obfuscated = false;

    public AbstractStat()
    {
    }

    public final void setUrl(final String unobfuscated)
    {
        obfuscated = false;
        this.url = unobfuscated;
        cachedUrl = unobfuscated;
    }

    public final String getUrl()
    {
        if (MoboConfigInstance.get().getGlobal().isObfuscateStatUrls() && !obfuscated)
        {
            cachedUrl = obfuscate(url);
            obfuscated = true;
        }
        return cachedUrl;
    }

    /**
     *
     * @param unobfuscated The unobfuscated URL
     * @return The URL as rendered by CacheKey, or the input if it is malformed
     */
    private static String obfuscate(final String unobfuscated)
    {
        // Malformed URLs are returned unchanged rather than failing the caller.
        try
        {
            return new CacheKey(unobfuscated).toString();
        }
        catch (MalformedURLException e)
        {
            return unobfuscated;
        }
    }

    public abstract String key();

    public abstract String describe();
}
