package com.velledex.net;

import com.velledex.q.error.WrappedException;

import java.net.MalformedURLException;
import java.net.URL;

public final class CacheKey {

    private final String key;

    /**
     * Generates a key based on a URL.
     * The path is replaced by "/" plus the hash code of the path and, if there is one, the file extension;
     * query and fragment are kept.
     */
    public CacheKey(String url) throws MalformedURLException {
        URL urlObj = new URL(url);

        StringBuilder cachePath = new StringBuilder();
        cachePath.append("/");
        // A path of "" or "/" keeps just "/" and gets no hash.
        if (urlObj.getPath().length() > 1) {
            // The hash can be negative, so "-" may appear in the key.
            cachePath.append(urlObj.getPath().hashCode());

            try {
                String path = urlObj.getPath();

                // Paths without an extension jump to the catch and keep only the hash; "/a/b.png"
                // gives "/<hash>.png".
                if (path.charAt(path.length() - 1) == '/') {
                    throw new WrappedException("No file extension in path: " + path);
                }

                int index = path.lastIndexOf('/');
                if (index != -1) {
                    String fileName = path.substring(index);
                    index = fileName.lastIndexOf('.');
                    if (index != -1) {
                        String fileExtension = fileName.substring(index);
                        cachePath.append(fileExtension);
                    } else {
                        throw new WrappedException("No file extension in path: " + path);
                    }
                } else {
                    throw new WrappedException("No file extension in path: " + path);
                }
            } catch (WrappedException e) {
                // Without an extension the key keeps only the path hash.
            }
        }
        if (urlObj.getQuery() != null) {
            cachePath.append('?');
            cachePath.append(urlObj.getQuery());
        }
        if (urlObj.getRef() != null) {
            cachePath.append('#');
            cachePath.append(urlObj.getRef());
        }

        // Resolving against the original URL keeps scheme, host and port while the path is
        // replaced.
        urlObj = new URL(urlObj, cachePath.toString());
        key = urlObj.toString();
    }

    @Override
    public String toString() {
        return key;
    }

}
