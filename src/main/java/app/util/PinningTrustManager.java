/*
 * Wraps a platform X509TrustManager and adds public-key pinning for server certificates.
 * checkServerTrusted may first run the wrapped manager's chain check. It then hashes the leaf
 * certificate's public key with SHA-256 and takes the CN from its subject name. It asks a shared
 * PinStore whether that CN and key hash are acceptable, and throws CertificateException unless the
 * store answers 0. Two static flags, read on every check, decide whether the chain check runs and
 * whether trustOnFirstUse or checkPin is consulted.
 */
package app.util;

import com.talmelix.hs.client.core.Constants;
import com.talmelix.hs.client.core.ShellApplication;

import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

public class PinningTrustManager implements X509TrustManager {
    /**
     * The wrapped platform manager, which may be null. It is cast to X509TrustManager on each use.
     */
    private final TrustManager systemTrustManager;
    /**
     * Shared by all instances. The AtomicBoolean lets setAllowUnpinnedCn change it from any
     * thread, and the next check sees the new value.
     */
    private static final AtomicBoolean allowUnpinnedCn = new AtomicBoolean(Constants.HTTPS_ALLOW_UNPINNED_CN);
    private static final AtomicBoolean checkCertChain = new AtomicBoolean(Constants.HTTPS_CHECK_CERT_CHAIN);
    /**
     * One pin store, created when the class loads, shared by every instance and exposed through
     * getKeyPinSet.
     */
    private static final PinStore keyPinSet = new PinStore(ShellApplication.getGlobalAppContext());

    static {
        // Unpinned CNs are only allowed while the certificate chain is verified
        if (allowUnpinnedCn.get() && !checkCertChain.get()) {
            allowUnpinnedCn.set(false);
        }
    }

    public PinningTrustManager(TrustManager trustManager) {
        TraceLog.info("hs/FetchUtils", "PinningTrustManager constructor");
        this.systemTrustManager = trustManager;
    }

    public static PinStore getKeyPinSet() {
        return keyPinSet;
    }

    public static void setAllowUnpinnedCn(boolean z) {
        allowUnpinnedCn.set(z);
        TraceLog.info("hs/FetchUtils", "PinningTrustManager.setAllowUnpinnedCN(" + z + ")");
    }

    @Override // javax.net.ssl.X509TrustManager
    public void checkClientTrusted(X509Certificate[] x509CertificateArr, String str) throws CertificateException {
        // With no wrapped manager, the call returns without any check.
        TrustManager trustManager = this.systemTrustManager;
        if (trustManager != null) {
            ((X509TrustManager) trustManager).checkClientTrusted(x509CertificateArr, str);
        }
    }

    @Override // javax.net.ssl.X509TrustManager
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        TraceLog.info("hs/FetchUtils", "PinningTrustManager.checkServerTrusted(chain[" + chain.length + "], \"" + authType + "\")");
        if (this.systemTrustManager != null) {
            // Chain verification by the wrapped manager runs only when checkCertChain is set. A
            // CertificateException it throws propagates and stops the pin check.
            if (checkCertChain.get()) {
                TraceLog.info("hs/FetchUtils", "System TrustManager certificate chain verification enabled");
                ((X509TrustManager) this.systemTrustManager).checkServerTrusted(chain, authType);
                TraceLog.info("hs/FetchUtils", "System TrustManager has verified the certificate chain");
            } else {
                TraceLog.info("hs/FetchUtils", "System TrustManager certificate chain verification skipped");
            }
        } else {
            TraceLog.info("hs/FetchUtils", "System TrustManager is null: certificate chain verification skipped");
        }
        // Only the leaf certificate, chain[0], is pinned. Its subject name is parsed with
        // HeaderParams to pull out the CN.
        X509Certificate cert = chain[0];
        X500Principal principal = cert.getSubjectX500Principal();
        Key key = cert.getPublicKey();
        String cnFromCert = principal.getName();
        HeaderParams headerParams = new HeaderParams(cnFromCert);
        String cnFromParams = headerParams.getParam("CN");
        TraceLog.info("hs/FetchUtils", "cert[0] CN=" + cnFromParams + "[" + cnFromCert + "]");
        String algorithm = key.getFormat();
        byte[] encoded = key.getEncoded();
        String keyBase64;
        try {
            // The pin is the SHA-256 of the encoded public key, encoded as Base64 with flag 2
            // (NO_WRAP) so the value has no line breaks.
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            sha256.update(encoded);
            keyBase64 = android.util.Base64.encodeToString(sha256.digest(), 2);
        } catch (NoSuchAlgorithmException e) {
            String errorMessage = "Digest error: " + e;
            TraceLog.warn("hs/FetchUtils", errorMessage);
            throw new CertificateException(errorMessage);
        }
        TraceLog.info("hs/FetchUtils", "cert[0] SPKI: format=" + algorithm + " key=" + keyBase64);

        int cnStatus;
        // With allowUnpinnedCn set, the store's trustOnFirstUse is consulted; otherwise checkPin
        // is. Both return a status code that is handled below.
        if (allowUnpinnedCn.get()) {
            cnStatus = keyPinSet.trustOnFirstUse(cnFromParams, keyBase64);
        } else {
            cnStatus = keyPinSet.checkPin(cnFromParams, keyBase64);
        }
        TraceLog.info("hs/FetchUtils", "KeyPinSet.hasPinnedKey(\"" + cnFromParams + "\", *key) returned " + cnStatus + " :: " + PinStore.statusMessage(cnStatus));

        String s = "CN[\"" + cnFromParams + "\"]";
        // Status 0 accepts the certificate. Status 2 means the CN is not in the pin set, and any
        // other non-zero value means the key does not match. Both failures are logged and throw.
        if (cnStatus != 0) {
            if (cnStatus != 2) {
                String errorMessage = s + " found but with an invalid public key: Attack suspected";
                TraceLog.recordError("hs/FetchUtils", errorMessage + " INVALID-KEY=" + keyBase64);
                throw new CertificateException(errorMessage);
            }
            String errorMessage = s + " is not found in our pin set";
            TraceLog.recordError("hs/FetchUtils", errorMessage);
            throw new CertificateException(errorMessage);
        }
        TraceLog.info("hs/FetchUtils", "PinningTrustManager has verified cert[0]");
    }

    @Override // javax.net.ssl.X509TrustManager
    public X509Certificate[] getAcceptedIssuers() {
        TrustManager trustManager = this.systemTrustManager;
        if (trustManager != null) {
            return ((X509TrustManager) trustManager).getAcceptedIssuers();
        }
        // With no wrapped manager, an empty array is returned rather than null.
        return new X509Certificate[0];
    }
}
