package com.velledex.cache2;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.slf4j.Logger;

import com.velledex.core.logging.LoggerFactory2;
import com.velledex.http.HttpResponse;

/**
 * Represents the files that constitute a cache entry
 */
public class CacheEntry {


    private static final Logger logger = LoggerFactory2.INSTANCE.getLogger(CacheEntry.class.getName());
    
    /**
     * If set, the cached response shouldn't be used for suggestions
     */
    public boolean needsRefresh = false;

    /**
     * The HTTP headers of the cached entity stored here
     */
    public final File keyFile;

    /**
     * The variant content for the cached HTTP entity
     */
    public File variantFile;

    /**
     * True if the URL constructing this entry was truncated.
     */
    public final boolean truncated;

    /**
     * @param keyFile     HTTP headers
     * @param variantFile Body with key's encoding
     */
    public CacheEntry(File keyFile, File variantFile, boolean truncated) {
        // keyFile may be null; loadKeyHeaders then returns null.
        this.keyFile = keyFile;
        this.variantFile = variantFile;
        this.truncated = truncated;
    }

    /**
     * Retrieves the cache directory where variant and header files are stored
     *
     * @return Cache directory where variant and header files are stored
     */
    public final String getDirectory() {
        // Header and variant files are expected in one directory; only keyFile's parent is
        // returned.
        assert(keyFile.getParent().equals(variantFile.getParent()));
        return keyFile.getParent();
    }

    /**
     * Reads the variant from cache
     *
     * @param httpResponse Response protocol for this variant
     * @return Parsed Variant;
     */
    public final HttpResponse loadVariant(HttpResponse httpResponse) {
        // With a null response or no variant file the argument is returned untouched.
        if (httpResponse != null && variantFile != null) {
            BufferedInputStream is = null;
            try {
                is = new BufferedInputStream(new FileInputStream(variantFile));
                httpResponse.readBody(is);
            } catch (FileNotFoundException e) {
                // the variant is no longer in cache; the response is returned unchanged
            } catch (IOException e) {
                logger.warn("Error reading from cache", e);
            } finally {
                // The stream is closed even when reading fails, and a close failure is only
                // logged.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        logger.warn("Error closing stream", e);
                    }
                }
            }
        }
        return httpResponse;
    }

    /**
     * Reads the key headers from cache
     *
     * @return Parsed key
     */
    public final HttpResponse loadKeyHeaders() {
        if (keyFile == null) {
            return null;
        }
        try {
            // A missing key file gives null without a warning; other failures are logged and also
            // give null.
            return new HttpResponse(keyFile);
        } catch (FileNotFoundException e) {
        } catch (Exception e) {
            logger.warn("Error reading from cache", e);
        }
        return null;
    }

}
