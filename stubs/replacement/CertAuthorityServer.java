/*
 * Replacement for the certificate authority's HTTP service that CertRequest and SignManager talk
 * to: a small CA over HTTP on loopback (the JDK's HttpServer and BouncyCastle). Every path answers
 * the same way, one line {"code","msg"}. A request without P10 is an application, kept under its
 * KeyId with its Pass (or, when it has none, a pass made here, as a CA sends one to the
 * applicant); an application for a KeyId already held must carry that KeyId's pass. A request
 * with P10 is a download: when its Pass matches the KeyId's application, a certificate is issued
 * for the P10's key and subject and msg is {"P7b"} (PKCS#7, Base64). With DoubleP10 it also has
 * DoubleP7b, the certificate of an encryption key pair made here, and DoubleEncryptedPrivateKey,
 * that private key in a CMS envelope to the DoubleP10's (EC) key.
 */
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyAgreeRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.util.CollectionStore;
import org.bouncycastle.util.encoders.Base64;
import org.json.JSONObject;

public class CertAuthorityServer {
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    private static final X500Name ISSUER = new X500Name("CN=Replacement CA");

    private final HttpServer server;
    private final KeyPair caKey = newKeyPair();
    private final Map<String, String> passes = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private volatile String lastPass = "";

    private CertAuthorityServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on the port, 0 for any free one. */
    public static CertAuthorityServer start(int port) throws IOException {
        return new CertAuthorityServer(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:port + path. */
    public String url(String path) {
        return "http://127.0.0.1:" + getPort() + path;
    }

    /** The pass kept for the latest application, as the CA would send it to the applicant; "" before one. */
    public String lastPass() {
        return lastPass;
    }

    public void stop() {
        server.stop(0);
    }

    /** A body that is not a JSON request gets status 400 with code "-1". */
    private void handle(HttpExchange exchange) throws IOException {
        String reply;
        int status = 200;
        try {
            JSONObject req = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String keyId = req.optString("KeyId"), pass = req.optString("Pass");
            boolean download = req.has("P10");
            if (!download) {
                passes.putIfAbsent(keyId, pass.isEmpty() ? String.format("%06d", random.nextInt(1000000)) : pass);
                lastPass = passes.get(keyId);
            }
            if ((download || !pass.isEmpty()) && !pass.equals(passes.get(keyId))) {
                reply = "{\"code\":\"1\",\"msg\":\"wrong_pass\"}";
            } else {
                reply = new JSONObject().put("code", "0").put("msg", download ? download(req).toString() : "applied").toString();
            }
        } catch (Exception e) {
            status = 400;
            reply = "{\"code\":\"-1\",\"msg\":\"bad_request\"}";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject download(JSONObject req) throws Exception {
        PKCS10CertificationRequest p10 = new PKCS10CertificationRequest(Base64.decode(req.getString("P10")));
        JSONObject msg = new JSONObject().put("P7b", p7b(issue(p10.getSubject(), p10.getSubjectPublicKeyInfo())));
        if (req.has("DoubleP10")) {
            PKCS10CertificationRequest doubleP10 = new PKCS10CertificationRequest(Base64.decode(req.getString("DoubleP10")));
            KeyPair encKey = newKeyPair();
            msg.put("DoubleP7b", p7b(issue(doubleP10.getSubject(), SubjectPublicKeyInfo.getInstance(encKey.getPublic().getEncoded()))));
            PublicKey recipient = new JcaPKCS10CertificationRequest(doubleP10).setProvider(BC).getPublicKey();
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
            generator.initialize(((ECPublicKey) recipient).getParams());
            KeyPair ephemeral = generator.generateKeyPair();
            CMSEnvelopedDataGenerator envelope = new CMSEnvelopedDataGenerator();
            envelope.addRecipientInfoGenerator(new JceKeyAgreeRecipientInfoGenerator(CMSAlgorithm.ECDH_SHA256KDF,
                    ephemeral.getPrivate(), ephemeral.getPublic(), CMSAlgorithm.AES128_WRAP)
                    .addRecipient(new JcaX509ExtensionUtils().createSubjectKeyIdentifier(recipient).getKeyIdentifier(), recipient).setProvider(BC));
            msg.put("DoubleEncryptedPrivateKey", Base64.toBase64String(envelope.generate(
                    new CMSProcessableByteArray(encKey.getPrivate().getEncoded()),
                    new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).setProvider(BC).build()).getEncoded()));
        }
        return msg;
    }

    private X509CertificateHolder issue(X500Name subject, SubjectPublicKeyInfo key) throws Exception {
        long now = System.currentTimeMillis();
        return new X509v3CertificateBuilder(ISSUER, new BigInteger(64, random), new Date(now - 60000L),
                new Date(now + 365L * 24 * 3600 * 1000), subject, key)
                .build(new JcaContentSignerBuilder("SHA256withECDSA").setProvider(BC).build(caKey.getPrivate()));
    }

    private static String p7b(X509CertificateHolder cert) throws Exception {
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addCertificates(new CollectionStore<>(Collections.singletonList(cert)));
        return Base64.toBase64String(generator.generate(new CMSAbsentContent()).getEncoded());
    }

    private static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
