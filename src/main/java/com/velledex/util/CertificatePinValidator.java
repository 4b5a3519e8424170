/*
 * Decides whether an HTTPS connection's server is acceptable by certificate pinning. verify sets
 * up the platform's default X509 trust manager and wraps it in X509TrustManagerExtensions.
 * getServerTrustedChain uses it to build the trusted chain for the peer certificates and host
 * name. checkPins then hashes each chain certificate's public key with SHA-256, encodes it in
 * Base64 and accepts the connection if the result is in a fixed set. Each setup or validation
 * failure is logged and becomes false, and on API levels below 17 verify returns true without
 * checking.
 */
package com.velledex.util;

import android.net.http.X509TrustManagerExtensions;
import android.os.Build;
import android.util.Base64;

import com.velledex.mmcclient.ManagementConsoleClient;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.http.SslHostnameCheck;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;

public final class CertificatePinValidator implements SslHostnameCheck {
    /**
     * Messages are logged under ManagementConsoleClient's simple name, not this class's.
     */
    private static final Logger LOG = LoggerFactory2.INSTANCE
            .getLogger(ManagementConsoleClient.class.getSimpleName());

    /**
     * Entries are compared directly with the Base64 (NO_WRAP) SHA-256 digests that checkPins
     * computes, and one match anywhere in the chain is enough.
     */
    private final Set<String> pinnedHashes = new HashSet<>(Arrays.asList(
            "nKWcsYrc+y5I8vLf1VGByjbt+Hnasjl+9h8lNKJytoE=",
            "r/mIkG3eEpVdm+u/ko/cwxzOMo1bk4TyHIlByibiA5E="
    ));

    @Override
    public final boolean verify(HttpsURLConnection urlConnection) {
        // X509TrustManagerExtensions needs API 17, so older devices skip pinning and every
        // connection is accepted.
        if (Build.VERSION.SDK_INT < 17) {
            return true;
        }

        final TrustManagerFactory trustManagerFactory;
        try {
            trustManagerFactory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
        } catch (NoSuchAlgorithmException e) {
            LOG.error("TrustManagerFactory.getDefaultAlgorithm() ", e);
            return false;
        }

        try {
            // A null KeyStore makes the factory use the system's default trust anchors.
            trustManagerFactory.init((KeyStore)null);
        } catch (KeyStoreException e) {
            LOG.error("TrustManagerFactory.init() ", e);
            return false;
        }

        X509TrustManager x509TrustManager = null;
        // The first X509TrustManager in factory order is used and any others are ignored.
        for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                x509TrustManager = (X509TrustManager) trustManager;
                break;
            }
        }

        if (x509TrustManager == null) {
            LOG.error("x509TrustManager not found in TrustManagerFactory ");
            return false;
        }

        X509TrustManagerExtensions x509TrustManagerExtensions =
                new X509TrustManagerExtensions(x509TrustManager);
        // checkPins either returns true or throws, so reaching the debug log means a pin matched;
        // chain-building and pin failures both arrive here as SSLException.
        try {
            checkPins(x509TrustManagerExtensions, urlConnection);
            LOG.debug("Certificate Validated!");
        } catch (SSLException e) {
            LOG.error("TrustManagerFactory.validatePinning() ", e);
            return false;
        }


        return true;
    }

    // Passes if the SHA-256 hash of any trusted chain certificate's public key is pinned.
    private boolean checkPins(
            X509TrustManagerExtensions x509TrustManagerExtensions,
            HttpsURLConnection urlConnection) throws SSLException
    {
        // Collects one line per hashed certificate so that a failure message lists the whole chain
        // with its computed pins.
        String foundPins = "";
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (X509Certificate cert : getServerTrustedChain(
                    x509TrustManagerExtensions,
                    urlConnection))
            {
                final byte[] publicKey = cert.getPublicKey().getEncoded();
                // digest() resets the MessageDigest after each call, so the same instance can hash
                // each certificate in turn.
                digest.update(publicKey, 0, publicKey.length);
                String pin = Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
                foundPins += "    sha256/" + pin + " : "
                        + cert.getSubjectDN().toString() + "\n";
                if (pinnedHashes.contains(pin)) {
                    return true;
                }
            }
        } catch (NoSuchAlgorithmException e) {
            throw new SSLException(e);
        }

        // Reached when the trusted chain is empty or no certificate's pin is in the set.
        throw new SSLPeerUnverifiedException("Certificate pinning failure\n"
                + "  Peer certificate chain:\n" + foundPins);
    }

    private static List<X509Certificate> getServerTrustedChain(
            X509TrustManagerExtensions x509TrustManagerExtensions,
            HttpsURLConnection urlConnection)
            throws SSLException
    {
        // Copying into an X509Certificate[] throws ArrayStoreException if any peer certificate is
        // not an X509 certificate.
        Certificate[] serverCertificates = urlConnection.getServerCertificates();
        final X509Certificate[] peerCertificateChain =
                Arrays.copyOf(serverCertificates,
                        serverCertificates.length,
                        X509Certificate[].class);

        String hostName = urlConnection.getURL().getHost();

        // Below API 17 an empty list is returned, which would make checkPins fail, but verify
        // returns before getting here on such devices.
        if (Build.VERSION.SDK_INT < 17) {
            return new ArrayList<>();
        }

        try {
            // Validates the peer chain against the trust store for this host name and returns the
            // chain it built up to a trusted anchor, with "RSA" passed as the auth type.
            return x509TrustManagerExtensions.checkServerTrusted(
                    peerCertificateChain,
                    "RSA",
                    hostName);
        } catch (CertificateException e) {
            // A chain the trust store rejects is rethrown as SSLException, which verify turns into
            // false.
            throw new SSLException(e);
        }
    }
}
