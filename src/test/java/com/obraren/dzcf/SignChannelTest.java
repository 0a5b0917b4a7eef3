/*
 * Drives the app's sign method channel the way Dart would, against a local replacement certificate
 * authority, and checks both the direct replies and the JSON events the app sends back afterwards.
 * install is the shared sequence of apply, wait for the authority's pass, then download and
 * install, and the tests build on it. event reads dart.events strictly in arrival order through
 * the read index, so each test must consume its events in the order the app sends them.
 */
package com.obraren.dzcf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calrefen.com.SecureCoreApi.ResultCodes;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.util.encoders.Base64;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import replacement.CertAuthorityServer;

@RunWith(RobolectricTestRunner.class)
public class SignChannelTest {
    private static final String SIGN = "gdyl.flutter.methodchannel/sign";
    private static final String ID = "110101199003070011";
    private CertAuthorityServer ca;
    private DartSide dart;
    /**
     * Index of the next unread entry in dart.events; event advances it by one per call, so a
     * skipped event would make every later check read the wrong one.
     */
    private int read = 0;

    @Before
    public void setUp() throws Exception {
        ca = CertAuthorityServer.start(0);
        dart = new DartSide();
    }

    @After
    public void tearDown() {
        ca.stop();
    }

    private static Map<String, Object> args(String... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        // Pairs the arguments as key, value, key, value: args("a", "1", "b", "2") gives {a=1,
        // b=2}; an odd count throws on the last key, since keysAndValues[i + 1] is out of range.
        for (int i = 0; i < keysAndValues.length; i += 2) map.put(keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    /** The next event, checked to be for the method. */
    private JSONObject event(String method, String success) throws Exception {
        // Blocks until an event beyond those already read has arrived, because the app answers
        // asynchronously.
        DartSide.waitFor(() -> dart.events.size() > read);
        JSONObject event = new JSONObject((String) dart.events.get(read++));
        assertEquals(method, event.getString("method"));
        // success arrives as the text "true" or "false", so it is compared as a string.
        assertEquals(success, event.getString("success"));
        return event.getJSONObject("data");
    }

    /** Applies (the CA makes the pass), then downloads and installs without a KeyId. */
    private JSONObject install(boolean rightPass) throws Exception {
        dart.call(SIGN, "applyCert", args("deviceId", ID, "cert_apply_url", ca.url("/apply")));
        // The pass exists only once the authority has handled this application, so the wrong or
        // right pass is chosen only after it appears.
        DartSide.waitFor(() -> !ca.lastPass().isEmpty());
        String pass = rightPass ? ca.lastPass() : "000000x";
        // The call returns 0 whichever pass is given; the outcome is reported only in the
        // following install event.
        assertEquals(0, dart.call(SIGN, "downloadAndInstallCert", args("deviceId", ID, "pinCode", "123456",
                "cert_pass", pass, "KeyId", "", "cert_down_url", ca.url("/download"))));
        return event("install", String.valueOf(rightPass));
    }

    @Test
    public void applyDownloadAndInstall() throws Exception {
        // Each install call sends its own application, so the wrong-pass attempt and the
        // successful one are separate applications.
        assertEquals("wrong_pass", install(false).getString("errorMsg"));
        JSONObject data = install(true);
        assertEquals(ID, data.getString("user_idcard"));
        assertEquals("123456", data.getString("user_pincode"));
        // getCert takes a JSON string and answers with the installed certificate for that idcard;
        // text that is not JSON gives an empty string.
        assertEquals(data.getString("user_cert"), dart.call(SIGN, "getCert", "{\"idcard\":\"" + ID + "\"}"));
        assertEquals("", dart.call(SIGN, "getCert", "not json"));
    }

    @Test
    public void signWithTheInstalledKey() throws Exception {
        String cert = install(true).getString("user_cert");
        dart.call(SIGN, "sign", args("deviceId", ID, "pinCode", "123456", "sign_data", "pay 100"));
        JSONObject data = event("sign", "true");
        assertEquals(cert, data.getString("cert"));
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        // Verifies with the public key of the certificate that the install event returned, which
        // shows the signature came from the installed key.
        verifier.initVerify(new JcaX509CertificateConverter().getCertificate(new X509CertificateHolder(Base64.decode(cert))));
        verifier.update("pay 100".getBytes(StandardCharsets.UTF_8));
        assertTrue(verifier.verify(Base64.decode(data.getString("signed"))));

        // The same data with a different PIN must fail with VerifyPin_Failed, carried as errorCode
        // in a false sign event.
        dart.call(SIGN, "sign", args("deviceId", ID, "pinCode", "654321", "sign_data", "pay 100"));
        assertEquals(ResultCodes.VerifyPin_Failed.GetIntger(), event("sign", "false").getInt("errorCode"));
    }
}
