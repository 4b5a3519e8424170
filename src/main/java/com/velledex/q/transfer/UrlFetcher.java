/*
 * Downloads a URL and passes its stream to a StreamDecoder, which writes the decoded bytes to the
 * caller's output. HTTPS connections get a socket factory from a freshly initialized TLS context.
 * Both timeouts are 15 seconds. Closing the streams is left to the decoder, as GzipDecoder and
 * ZipDecoder do.
 */
package com.velledex.q.transfer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import com.velledex.core.logging.LoggerFactory2;

import org.slf4j.Logger;

public class UrlFetcher {
    private static final Logger log = LoggerFactory2.INSTANCE.getLogger(UrlFetcher.class.getName());

    public static long download(String url, StreamDecoder decoder, OutputStream outputStream) throws IOException {
        InputStream inputStream = openStream(new URL(url));
        return decoder.decode(inputStream, outputStream);
    }

    private static InputStream openStream(URL readUrl) throws IOException {
        URLConnection urlCon;
        try{
            if (readUrl.getProtocol().equals("https")) {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // Null arguments make the context use the default key managers, trust managers and
                // random source.
                sslContext.init(null, null, null);
                urlCon = readUrl.openConnection();
                ((HttpsURLConnection) urlCon).setSSLSocketFactory(sslContext.getSocketFactory());
            } else {
                urlCon = readUrl.openConnection();
            }
            // Timeouts are in milliseconds, so this is 15000, for reads and for connecting.
            urlCon.setReadTimeout(Math.round(15 * 1000));
            urlCon.setConnectTimeout(Math.round(15 * 1000));
            // The connection is made here. TLS setup failures are rewrapped as IOException so
            // callers handle one checked type.
            return urlCon.getInputStream();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        } catch (KeyManagementException e) {
            throw new IOException(e);
        }
    }
}
