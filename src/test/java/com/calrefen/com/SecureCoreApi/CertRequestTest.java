/*
 * Robolectric tests for CertRequest against a CA server that starts on a free port before each
 * test and stops after it. They check that NewCert returns a signing certificate for the request's
 * own key. They also check the double certificate: its private key is made by the CA and arrives
 * enveloped to the DoubleP10 key. Finally, they check that a key id stays bound to its first pass,
 * that change, delay and replace each succeed, and that the HTTP work leaves the calling thread.
 */
package com.calrefen.com.SecureCoreApi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.jcajce.JceKeyAgreeEnvelopedRecipient;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.encoders.Base64;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import replacement.CertAuthorityServer;

@RunWith(RobolectricTestRunner.class)
public class CertRequestTest {
    private CertAuthorityServer ca;
    /**
     * signKey goes into the P10, while encKey goes into the DoubleP10 and later opens the
     * enveloped key.
     */
    private final KeyPair signKey = keyPair(), encKey = keyPair();
    /**
     * JUnit makes a new test instance for each test, so every test starts with a fresh
     * CertRequest.
     */
    private final CertRequest request = new CertRequest();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, and url() builds full URLs on it.
        ca = CertAuthorityServer.start(0);
        // The URL fields are static, so each test resets them; the thread test then points
        // NEW_APPLY_URL elsewhere again.
        CertRequest.NEW_APPLY_URL = ca.url("/unify/ceba/cert/newApply.shtml");
        CertRequest.CERT_SERVICE_URL = ca.url("/CertService/createMobileUnlockServer/");
    }

    @After
    public void tearDown() {
        ca.stop();
    }

    private static KeyPair keyPair() {
        try {
            // No initialize call is made, so the provider's default EC parameters apply.
            return KeyPairGenerator.getInstance("EC").generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String p10(KeyPair key, String dn) throws Exception {
        // Builds the request the same way SignManager.map4down does: a PKCS#10 signed with
        // SHA256withECDSA by the key it certifies.
        return Base64.toBase64String(new JcaPKCS10CertificationRequestBuilder(new X500Name(dn), key.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(key.getPrivate())).getEncoded());
    }

    private ResultCodes newCert(String pass) throws Exception {
        // Apart from the pass, every field is fixed; the key id key-1 is what ties two calls
        // together in the pass check.
        return request.NewCert(pass, "t1", "p1", "CN=Li Lei", "", "", "1", "", "", "Li Lei", "13800000000", "", "key-1",
                "phone", p10(signKey, "CN=Li Lei"), p10(encKey, "CN=Li Lei enc"));
    }

    @Test
    public void newCertIssuesForTheRequestKeys() throws Exception {
        assertEquals(ResultCodes.SUCCESS, newCert("111111"));
        X509CertificateHolder cert = new X509CertificateHolder(Base64.decode(request.getP7b()));
        // getP7b decodes straight to one X.509 certificate, whose public key must equal signKey's.
        assertArrayEquals(signKey.getPublic().getEncoded(), cert.getSubjectPublicKeyInfo().getEncoded());
        // The double certificate is for the key the CA made, sent enveloped to the DoubleP10's key.
        X509CertificateHolder doubleCert = new X509CertificateHolder(Base64.decode(request.getDoubleP7b()));
        // The double certificate takes the DoubleP10's subject but, as the next steps show, not
        // its key.
        assertEquals(new X500Name("CN=Li Lei enc"), doubleCert.getSubject());
        // Opens the first recipient of the CMS enveloped data with encKey's private key through EC
        // key agreement, which yields the PKCS#8 bytes of the CA-made key.
        byte[] pkcs8 = new CMSEnvelopedData(Base64.decode(request.getDoubleEncryptedPrivateKey())).getRecipientInfos()
                .iterator().next().getContent(new JceKeyAgreeEnvelopedRecipient(encKey.getPrivate()).setProvider("BC"));
        // A signature over one byte, made with the decrypted key, must verify under the double
        // certificate's public key; this proves the two belong together.
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(pkcs8)));
        signature.update(new byte[]{1});
        byte[] signed = signature.sign();
        signature.initVerify(new JcaX509CertificateConverter().getCertificate(doubleCert));
        signature.update(new byte[]{1});
        assertTrue(signature.verify(signed));
        // The key id is held under its first pass.
        assertEquals(ResultCodes.NewCert_Failed, newCert("222222"));
    }

    @Test
    public void changeDelayAndReplaceApplyThenDownload() throws Exception {
        String p10 = p10(signKey, "CN=Li Lei"), doubleP10 = p10(encKey, "CN=Li Lei enc");
        // CertDelay and CertReplace take keyId before projectId or the DN, unlike CertChange, so
        // the argument positions differ between these calls.
        assertEquals(ResultCodes.SUCCESS, request.CertChange("111111", "t1", "p1", "key-1", "CN=Li Lei", "", "", "", "", "", "", "", "phone", p10, doubleP10));
        assertEquals(ResultCodes.SUCCESS, request.CertDelay("111111", "t1", "key-1", "p1", "", "", "", "", "", "phone", p10, doubleP10));
        assertEquals(ResultCodes.SUCCESS, request.CertReplace("111111", "t1", "key-1", "CN=Li Lei", "", "", "", "", "", "phone", p10, doubleP10));
        // After the sequence, the held certificate is still for signKey.
        assertArrayEquals(signKey.getPublic().getEncoded(), new X509CertificateHolder(Base64.decode(request.getP7b())).getSubjectPublicKeyInfo().getEncoded());
    }

    @Test
    public void requestRunsOffTheCallingThread() throws Exception {
        // On a phone a request on the UI thread is refused, so the caller's thread must only wait.
        Thread caller = Thread.currentThread();
        // A one-element array lets the handler lambda write the result. It starts true, so the
        // assertion fails if the handler never runs.
        boolean[] onCaller = {true};
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Runs on the server's thread while the caller waits. If a class ending in RunThread
            // is on the caller's stack, the request code is running on the calling thread itself,
            // and the final assertion requires that it is not.
            onCaller[0] = Arrays.stream(caller.getStackTrace()).anyMatch(f -> f.getClassName().endsWith("RunThread"));
            // A non-zero code makes NewCert report NewCert_Failed; only the thread check matters
            // in this test.
            byte[] body = "{\"code\":\"1\",\"msg\":\"refused\"}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Points the apply URL at this loopback server on its chosen port.
        CertRequest.NEW_APPLY_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        assertEquals(ResultCodes.NewCert_Failed, newCert("111111"));
        // Stopped at once, with no delay, before the thread check is asserted.
        server.stop(0);
        assertFalse(onCaller[0]);
    }
}
