/*
 * Maps a requested URL to the header and variant files of a cache entry. CacheDataFile derives the
 * variant name from the URL, variant key and account directory, and reports through a one-element
 * array whether the URL was truncated. The header name comes from the URL alone. Both files are
 * placed in the directory given by variantEncoding, which is created if absent.
 */
package com.velledex.cache2;

import com.velledex.common.account.Account2;
import com.velledex.common.cache2.CacheDataFile;
import com.velledex.common.cache2.CacheDirectory;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.f.responses.CannedResponses;

import java.io.File;

import org.slf4j.Logger;

public class DefaultCacheFileFactory implements CacheFileFactory {

    private static final Logger logger = LoggerFactory2.INSTANCE.getLogger(DefaultCacheFileFactory.class.getName());

    @Override
    public final CacheEntry createEntry(final Account2 account, final String url,
                                        final String variantKey, final String variantEncoding) {
        final boolean[] boolval = new boolean[1];
        boolval[0] = false;
        String directory = null;
        String variantName = null;
        String headerName = null;
        File variant = null;
        File header = null;

        // A null URL yields an entry with both files null and truncated false.
        if (url != null) {
            final String accountDir = (account == null) ? null : CacheDirectory.getAccountDirectory(account);
            variantName = CacheDataFile.resolveFileName(url, variantKey, accountDir, boolval);

            /*
             * The header file is associated with a single URL
             */

            headerName = CacheDataFile.getResponseHeadersFileName(url);
            try {
                assert (account != null || CannedResponses.CannedResponse.isCannedResponse(headerName));

                directory = variantEncoding;
                /*
                 * Goal is to ensure cache directory exists
                 */
                final File cacheDirFile = new File(directory);
                // mkdirs returns false when the directory already exists, so only a directory that
                // is still missing afterwards is an error.
                if (!cacheDirFile.mkdirs() && !cacheDirFile.exists()) {
                    throw new IllegalStateException("Unable to create cache dir: " + cacheDirFile.getAbsolutePath());
                }
                variant = new File(directory, variantName);
                header = new File(directory, headerName);

            } catch (final Exception e) {
                // On failure the entry carries no header file, and when creating the directory
                // fails the variant is still unset too.
                header = null;
                logger.warn(e.getMessage(), e);
            }

            logger.debug(variantName + " " + headerName);
        }
        return new CacheEntry(header, variant, boolval[0]);
    }

}
