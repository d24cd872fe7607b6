/*
 * Builds TLS sockets that check certificates through a PinningTrustManager, which the static block
 * builds once around the Android CA store. Each constructor makes its own SSLContext from that
 * shared trust manager array and keeps a protocol name and a cipher suite list. Every createSocket
 * overload asks the delegate factory for a socket and passes it through applySettings, which
 * enables that protocol and those suites. Because the static block runs at class loading, the
 * shared trust managers exist before any constructor uses them.
 */
package app.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class PinnedSocketFactory extends SSLSocketFactory {
    private static final String TAG = "hs/FetchUtils";
    /**
     * Used only to split the default cipher word list, so several words separated by spaces, tabs
     * or newlines can each select suites.
     */
    private static final Pattern WHITESPACE = Pattern.compile("\\s+"); // will include tabs & newlines

    private final String[] cipherSuites;
    private final SSLSocketFactory delegate;
    private final String protocol;
    /**
     * Set only in the finally below: it is null after any caught failure, which sends the code to
     * the null-delegate branch.
     */
    private static TrustManagerFactory trustManagerFactory;
    private static TrustManager[] trustManagers;

    static {
        try {
            TrustManagerFactory tmf = null;

            try {
                // Initialize TrustManagerFactory with the Android CA Store
                KeyStore ks = KeyStore.getInstance("AndroidCAStore");
                // The AndroidCAStore keystore is loaded with no input stream and no password.
                ks.load(null, null);
                String tmfAlgorithm = "X509";
                tmf = TrustManagerFactory.getInstance("X509");
                tmf.init(ks);
                TraceLog.info("hs/FetchUtils", "Initialized TrustManager with algorithm=" + tmfAlgorithm + " and KeyStore-class=" + ks.getClass().getName());
            } catch (IOException e) {
                TraceLog.recordExceptionDetail(TAG, "Cannot load KeyStore: " + e, e, true);
                tmf = null;
            } catch (CertificateException e) {
                TraceLog.recordExceptionDetail(TAG, "Cannot load KeyStore: " + e, e, true);
                tmf = null;
            } catch (NoSuchAlgorithmException e) {
                TraceLog.recordExceptionDetail(TAG, "Cannot initialize TrustManagerFactory: " + e, e, true);
                tmf = null;
            } catch (KeyStoreException e) {
                TraceLog.recordExceptionDetail(TAG, "Cannot initialize TrustManager KeyStore: " + e, e, true);
                tmf = null;
            } catch (Throwable t) {
                TraceLog.recordExceptionDetail(TAG, "Failure during static initialization of JavaSocketFactory: " + t, t, true);
                tmf = null;
            } finally {
                // Assigning here covers both the success path and every catch branch, each of
                // which has already set tmf to null.
                trustManagerFactory = tmf;
            }

            if (trustManagerFactory != null) {
                TrustManager[] trustManagerArray = trustManagerFactory.getTrustManagers();

                if (TraceLog.isTracing()) {
                    TraceLog.debug(TAG, "There are " + trustManagerArray.length + " TrustManagers in the default list");
                    TraceLog.debug(TAG, "TM[0] is a " + trustManagerArray[0].getClass().getName());
                }

                // A one-element array: only trustManagerArray[0] is wrapped, and any further
                // managers from the factory are not used.
                trustManagers = new TrustManager[1];
                trustManagers[0] = new PinningTrustManager(trustManagerArray[0]);
            } else {
                // No working TrustManagerFactory: create a PinningTrustManager with a null delegate.
                trustManagers = new TrustManager[1];
                trustManagers[0] = new PinningTrustManager(null);
            }
        } catch (Throwable t) {
            throw t;
        }
    }

    /**
     * Fixes the protocol at TLSv1.2 and narrows the cipher suites to those containing
     * AES_256_GCM_SHA384.
     */
    public PinnedSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        this.protocol = "TLSv1.2";

        TraceLog.info(TAG, "Default JavaSocketFactory constructor: SSL protocol=\"" + this.protocol + "\"");

        SSLContext context = this.protocol.isEmpty() ? SSLContext.getDefault() : SSLContext.getInstance(this.protocol);
        // No key managers means no client certificate is offered, and a null SecureRandom lets the
        // provider choose its own.
        context.init(null, trustManagers, null /* SecureRandom */);
        this.delegate = context.getSocketFactory();

        // Choose a decent set of defaults for cipher suites

        String[] defaultCipherWords = WHITESPACE.split("AES_256_GCM_SHA384");
        String[] allCipherSuites = delegate.getSupportedCipherSuites();
        ArrayList<String> chosenCipherSuites = new ArrayList<String>(allCipherSuites.length);
        String[] finalCipherSuites;

        // A suite is kept if it contains any one of the words, and the break stops it being added
        // twice when several words match. Example: TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384 is kept,
        // while TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 is not.
        for (String suite : allCipherSuites) {
            for (String word : defaultCipherWords) {
                if (suite.contains(word)) {
                    chosenCipherSuites.add(suite);
                    break;
                }
            }
        }

        // When no supported suite matches, fall back to the delegate's defaults rather than
        // enabling an empty list, which would leave no suite to negotiate.
        if (chosenCipherSuites.size() == 0) {
            finalCipherSuites = delegate.getDefaultCipherSuites();
            TraceLog.info(TAG, "FACTORY KEEPING ALL " + finalCipherSuites.length + " DEFAULT CIPHER SUITES");
        } else {
            finalCipherSuites = chosenCipherSuites.toArray(new String[chosenCipherSuites.size()]);
            TraceLog.info(TAG, "FACTORY KEEPING SUBSET OF " + finalCipherSuites.length + " CIPHER SUITES");
            if (TraceLog.isTracing()) {
                for (String cipherSuiteName : finalCipherSuites) {
                    TraceLog.debug(TAG, cipherSuiteName);
                }
            }
        }

        this.cipherSuites = finalCipherSuites;
    }

    /**
     * A null protocol becomes "", which selects a generic "TLS" context and leaves each
     * socket's enabled protocols as they are. A null cipher list means the delegate's defaults.
     */
    public PinnedSocketFactory(String protocol, String[] cipherSuites) throws KeyManagementException, NoSuchAlgorithmException {
        if (protocol == null) {
            this.protocol = "";
        } else {
            this.protocol = protocol;
        }

        TraceLog.info(TAG, "Custom JavaSocketFactory constructor: SSL protocol=\"" + this.protocol + "\"");

        SSLContext context = SSLContext.getInstance(this.protocol.isEmpty() ? "TLS" : this.protocol);
        context.init(null, trustManagers, null /* SecureRandom */);
        this.delegate = context.getSocketFactory();

        String[] finalCipherSuites = null;

        if (cipherSuites == null) {
            finalCipherSuites = delegate.getDefaultCipherSuites();
            TraceLog.info(TAG, "FACTORY: " + finalCipherSuites.length + " default cipher suites requested");
        } else {
            // The caller's array is kept as given and is not checked against the delegate's
            // supported suites. A name the socket does not support makes setEnabledCipherSuites
            // throw later, in applySettings.
            finalCipherSuites = cipherSuites;
            TraceLog.info(TAG, "FACTORY: " + finalCipherSuites.length + " cipher suite" + (finalCipherSuites.length == 1 ? "" : "s") + " requested");
            if (TraceLog.isTracing()) {
                for (String cipherSuiteName : finalCipherSuites) {
                    TraceLog.debug(TAG, "> " + cipherSuiteName);
                }
            }
        }

        this.cipherSuites = finalCipherSuites;
    }

    /**
     * Layers TLS over an already connected socket, and autoClose decides whether closing the TLS
     * socket also closes plainSocket.
     */
    @Override
    public Socket createSocket(Socket plainSocket, String host, int port, boolean autoClose) throws IOException {
        return applySettings(delegate.createSocket(plainSocket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return applySettings(delegate.createSocket(host, port, localHost, localPort));
    }  

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return applySettings(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port) throws IOException {
        return applySettings(delegate.createSocket(address, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return applySettings(delegate.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Sockets that are null or not SSLSockets are returned unchanged. Setting a single enabled
     * protocol turns off every other version on that socket, so a TLSv1.2 factory's sockets do not
     * offer TLSv1.3. With an empty protocol, the socket's own enabled protocols are left as they
     * are.
     */
    private Socket applySettings(Socket socket) {
        if (socket != null && socket instanceof SSLSocket) {
            if (!this.protocol.isEmpty()) {
                ((SSLSocket) socket).setEnabledProtocols(new String[] { this.protocol });
            }
            ((SSLSocket) socket).setEnabledCipherSuites(this.cipherSuites);
        }

        return socket;
    }

    /**
     * Returns the chosen list, so callers asking the factory see the same suites that
     * applySettings enables.
     */
    @Override
    public String[] getDefaultCipherSuites() {
        return cipherSuites;
    }

    /**
     * Also reports only the chosen list rather than everything the delegate supports, so a caller
     * picking from this list stays within what applySettings will enable.
     */
    @Override
    public String[] getSupportedCipherSuites() {
        return cipherSuites;
    }
}
