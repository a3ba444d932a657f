/*
 * Verifies that the OkHttp client from TlsTrustConfig.configureTrust trusts two kinds of
 * certificate: the bundled self-signed one, and every issuer the platform's default trust manager
 * accepts. A plain client rejects the bundled one. Trust is probed through OkHttp's certificate
 * pinner, whose check throws SSLPeerUnverifiedException when a chain can't be anchored in the
 * client's trust.
 */
package app.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TlsTrustConfigTest {
    /** The bundled self-signed "SUV" certificate (the second of the four). */
    private static final String SUV = "MIIDSDCCAjCgAwIBAgIJAK23LbpS1jWsMA0GCSqGSIb3DQEBCwUAMDkxCzAJBgNVBAYTAkhLMQswCQYDVQQIDAJDQTEPMA0G"
            + "A1UECgwGU1VWOTk5MQwwCgYDVQQDDANTVVYwHhcNMjAwNDEwMDUxMTUwWhcNNDAwNDA1MDUxMTUwWjA5MQswCQYDVQQGEwJI"
            + "SzELMAkGA1UECAwCQ0ExDzANBgNVBAoMBlNVVjk5OTEMMAoGA1UEAwwDU1VWMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIB"
            + "CgKCAQEA/lwMH8D4Wx+iAFj3xBKnQA/CeStyp/OevljSTQTq/buYhpu7UoGehhVTyN38fnWsZo2mxYmioopauY3Lopc9IOUd"
            + "qBZrBdOtZ6inTbqmV7FSvvrWUPIFOf3PoxkoobTQ0MjNx5gnTcLRoIMuk/w4KO3oY8MLR3dBOfqRmqUupfoqaoctdjW7XeX3"
            + "i60Hd75pmveV5zausu7NR7Pp/r6O5CdnkkTrzX+pMUfd93qSC9d68W1CLYsw/tXIm7q0nkPSHHK4Y4U0wxdaMIjaKwJlmTEn"
            + "MyyVm+m73oxDjDCsrtvZesEHVDZMKodsEFBYXsBA2GjCj9DUfU/w1L4NIbHX0wIDAQABo1MwUTAdBgNVHQ4EFgQUk81pX3/4"
            + "0mlJWldu9+4JTI9tkV0wHwYDVR0jBBgwFoAUk81pX3/40mlJWldu9+4JTI9tkV0wDwYDVR0TAQH/BAUwAwEB/zANBgkqhkiG"
            + "9w0BAQsFAAOCAQEAbX737UMn8l089bXMpqs3f6yRy4WTNfDaz3RMI51nvdJDbTi0psQzmQH7fpHAoCm7qLhko4nxLXJaewAN"
            + "Nw9RJBWgDO12y2xeDKMq328ZKLBYx1RF0TxGjKDTFMypkjU0DuEayR05LmLtf95yNE/MvBaB3TVRO4ZtPiz7bjFZP/OHomM7"
            + "7BwTuixNwWQ+Y/w9RQPDe1ABEiZ6o7b0cuE4aLwCtDFZ6iO4XXpKK3xH+SS8TPNIKt1qunX2Wk3SeooXdEpIvmnPeSBi3JAP"
            + "oCCZ54dIt50Imtm2HDK7xQVmQj114X5TQNZ/xKCWH55Z0K4Y4wwloaAXPmGTLHVvx5m7Tw==";

    @Test
    public void trustsBundledCertificateAndSystemIssuers() throws Exception {
        // Parses the Base64 DER text in SUV into an X.509 certificate.
        X509Certificate suv = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(SUV)));
        TrustManagerFactory system = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory load the platform's default trust store.
        system.init((KeyStore) null);
        // The system's issuers, as a fresh default trust manager accepts them.
        X509Certificate[] roots = ((X509TrustManager) system.getTrustManagers()[0]).getAcceptedIssuers();

        // configureTrust hands back a builder, so build() is needed to get a client to probe.
        OkHttpClient client = TlsTrustConfig.configureTrust(RuntimeEnvironment.getApplication()).build();
        assertTrue(trusts(client, suv));
        assertFalse(trusts(new OkHttpClient(), suv)); // a plain client does not
        for (X509Certificate root : roots) {
            // Each root's subject name labels the assertion, so a failure shows which issuer was
            // not trusted.
            assertTrue(root.getSubjectDN().getName(), trusts(client, root));
        }
    }

    /** OkHttp's pinner first cleans the chain against the client's trusted issuers, then matches the pin. */
    private static boolean trusts(OkHttpClient client, X509Certificate cert) {
        // newBuilder keeps the client's trust settings and only adds a pin. The pin is on the
        // certificate's own public key, so the pin always matches and only the trust step can
        // fail.
        CertificatePinner pinner = client.newBuilder()
                .certificatePinner(new CertificatePinner.Builder().add("host", CertificatePinner.pin(cert)).build())
                .build().certificatePinner();
        try {
            // A one-certificate chain, which passes only if the client treats that certificate
            // itself as a trusted anchor.
            pinner.check("host", Collections.singletonList(cert));
            return true;
        } catch (SSLPeerUnverifiedException e) {
            // Any failure to anchor or match counts as not trusted.
            return false;
        }
    }
}
