package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.talmelix.test.AppRunner;

/** Two self-signed certificates for CN=tofu.test with different keys (keytool, EC P-256). */
@RunWith(AppRunner.class)
public class PinningTrustManagerTest {
    private static final String CERT_ONE = "MIIBQTCB6KADAgECAgkAhaA9Uu2yQ2gwCgYIKoZIzj0EAwIwFDESMBAGA1UEAxMJdG9mdS50ZXN0MCAXDTI2MTIxNTEzNTY1N1oYDzIxMjYxMTIxMTM1NjU3WjAUMRIwEAYDVQQDEwl0b2Z1LnRlc3QwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAARPfDAb/Bfx1K6wjAnK8RuejjO4lP95WmJ503vhdAA7YMzwDyODzBVD2dySTc8FwYaqXIJ926lt13OkH4RnJSY6oyEwHzAdBgNVHQ4EFgQU1Om1pQ54uw2oV+LmGKRiDA82HVYwCgYIKoZIzj0EAwIDSAAwRQIhALezr7DVBYiePcU5s75O79GjVlNI4RdujvaDoITpmH62AiB9TiKbaXDqNyfjoSg2WfUzZet0NgtMmiYJp8G2P1B0Ow==";
    private static final String CERT_TWO = "MIIBQDCB56ADAgECAggnz4wqQGRbmDAKBggqhkjOPQQDAjAUMRIwEAYDVQQDEwl0b2Z1LnRlc3QwIBcNMjYxMjE1MTM1NjU4WhgPMjEyNjExMjExMzU2NThaMBQxEjAQBgNVBAMTCXRvZnUudGVzdDBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABMtW1+FoJwZhzQ2xS7ga9u5KsJ6BLnTY++xR6cj9MMf8B7Kwo8KZR6jv8b1QXSv38VEFVTy1k1jCjKpwlgSq2aCjITAfMB0GA1UdDgQWBBSkWFwkseDqqHJnh7TuSvSvYDSxGTAKBggqhkjOPQQDAgNIADBFAiEAxSvpHpwIu4BtrR36DjThQdJq02kQ70IwnK3oHPR1uPsCIFAbeUmPtC5ZMbqzL50w0to3sDCGMgCDoZap0k33QitK";

    private static X509Certificate[] chain(String der) throws Exception {
        return new X509Certificate[] {(X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(der)))};
    }

    @Test
    public void firstServerKeyIsPinnedAndAnotherKeyRefused() throws Exception {
        final PinningTrustManager tm = new PinningTrustManager(null);
        tm.checkServerTrusted(chain(CERT_ONE), "ECDHE_ECDSA");
        tm.checkServerTrusted(chain(CERT_ONE), "ECDHE_ECDSA");
        try {
            tm.checkServerTrusted(chain(CERT_TWO), "ECDHE_ECDSA");
            fail("a second key for a pinned CN must be refused");
        } catch (CertificateException expected) {
        }
        assertEquals(PinStore.HASPINNED_BADKEY,
                PinningTrustManager.getKeyPinSet().checkPin("tofu.test", "not-the-key"));
    }
}
