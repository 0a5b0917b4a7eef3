/*
 * Handles one device's signing credential from request to signature. map4down makes an EC P-256
 * key pair, posts a PKCS#10 request and keeps the returned certificate and the key pair in memory.
 * map4Install checks that the two belong together and persists them in SharedPreferences, with the
 * private key sealed by AES-GCM under a PIN-derived key. Sign then unseals the key with the
 * caller's PIN and signs. The singleton's settings (URLs, device id, PIN, pass, key id) must be
 * set, and Init called, before these methods run, because store and the URLs are used without
 * checks.
 */
package com.obraren.dzcf;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.calrefen.com.SecureCoreApi.BCCert;
import com.calrefen.com.SecureCoreApi.ResultCodes;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.encoders.Base64;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's certificate store and signer. Each device id (the user's ID card number) has one EC
 * key pair and certificate from the CA; both are kept in the app's private preferences, the
 * private key encrypted under the user's PIN.
 */
public class SignManager {
    private static final String TAG = SignManager.class.getSimpleName();
    /**
     * Signs both the PKCS#10 request and the data in Sign, so it must suit the EC keys made in
     * map4down.
     */
    private static final String SIGN_ALGORITHM = "SHA256withECDSA";
    /**
     * Created eagerly, and all state lives in its fields, so every caller shares the same settings
     * and pending download.
     */
    private static final SignManager instance = new SignManager();

    /**
     * Null until Init runs; GetCert, map4Install and Sign all dereference it.
     */
    private SharedPreferences store;
    /**
     * deviceId forms both the CN and the preference keys, pinCode seals the key in map4Install,
     * and certPass and keyId go into the download request.
     */
    private String deviceId, certApplyUrl, certDownUrl, pinCode, certPass, keyId;
    /** The key pair and certificate of the last download, until they are installed. */
    private KeyPair keyPair;
    /**
     * Set only when a download succeeds, and cleared together with keyPair after a successful
     * install; map4Install refuses to run while it is null.
     */
    private String downloadedCert;

    /**
     * errCode is a ResultCodes integer. onSuccess carries a certificate or a signature in Base64,
     * or "" after an install.
     */
    public interface SignCallBack {
        void onSuccess(String binSigned);

        void onError(int errCode, String errMsg);
    }

    public static SignManager getInstance() {
        return instance;
    }

    public void Init(Context context) {
        // Certificates go under cert_<deviceId> and sealed keys under key_<deviceId>, so changing
        // the device id switches to a different stored credential.
        store = context.getSharedPreferences("sign_manager", Context.MODE_PRIVATE);
    }

    public void SetDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String GetDeviceId() {
        return deviceId;
    }

    public void SetCertApplyUrl(String url) {
        certApplyUrl = url;
    }

    public void SetCertDownUrl(String url) {
        certDownUrl = url;
    }

    public void SetPinCode(String pinCode) {
        this.pinCode = pinCode;
    }

    public void SetCertPass(String certPass) {
        this.certPass = certPass;
    }

    public void SetKeyId(String keyId) {
        this.keyId = keyId;
    }

    /**
     * Sends the certificate application for the device id. A key id is made here when none is
     * held, so a later download without KeyId uses it. The CA's reply is only logged.
     */
    public void map4Create() {
        // A random UUID is made only when no key id is held, and it is then reused by later calls
        // and by map4down until SetKeyId replaces it.
        if (keyId == null) keyId = UUID.randomUUID().toString();
        try {
            JSONObject param = new JSONObject();
            param.put("KeyId", keyId);
            // The subject CN=<deviceId> matches the DN that map4down puts into its PKCS#10
            // request.
            param.put("Dn", "CN=" + deviceId);
            // The reply, whether the CA's answer or error text, reaches only the log; no caller is
            // told the outcome.
            post(certApplyUrl, param, result -> Log.d(TAG, "apply: " + result));
        } catch (JSONException e) {
            // put is declared to throw the checked JSONException, which is rethrown here
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Makes a key pair and downloads its certificate with a PKCS#10 request; onSuccess gets the
     * certificate (Base64 DER).
     */
    public void map4down(SignCallBack cb) {
        JSONObject param = new JSONObject();
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            // Keys are P-256, and the certificate that comes back must carry this same public key,
            // which map4Install checks.
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair pair = generator.generateKeyPair();
            // The request is signed with the new private key itself, which proves possession of
            // it; only its DER bytes, in Base64, are sent.
            byte[] p10 = new JcaPKCS10CertificationRequestBuilder(new X500Name("CN=" + deviceId), pair.getPublic())
                    .build(new JcaContentSignerBuilder(SIGN_ALGORITHM).build(pair.getPrivate())).getEncoded();
            // Kept before the network call so map4Install can pair it with the certificate. A
            // later map4down replaces it, so a certificate still pending from an earlier download
            // then fails the key match.
            keyPair = pair;
            param.put("Pass", certPass);
            param.put("KeyId", keyId);
            param.put("P10", Base64.toBase64String(p10));
        } catch (Exception e) {
            // Any failure while making the key, the request or the JSON is reported as
            // CreateCertificateRequest_Failed, and nothing is sent.
            cb.onError(ResultCodes.CreateCertificateRequest_Failed.GetIntger(), e.toString());
            return;
        }
        post(certDownUrl, param, result -> {
            try {
                JSONObject reply = new JSONObject(result);
                // A code field of "0" means success; any other code sends the server's msg text to
                // onError.
                if (!"0".equals(reply.getString("code"))) {
                    cb.onError(ResultCodes.CertDownload_Failed.GetIntger(), reply.getString("msg"));
                    return;
                }
                // On success msg is itself a JSON string, e.g.
                // {"code":"0","msg":"{\"P7b\":\"...\"}"}, and the Base64 PKCS#7 bundle sits under
                // P7b.
                String p7b = new JSONObject(reply.getString("msg")).getString("P7b");
                downloadedCert = new BCCert().getCertFromP7b(p7b);
            } catch (JSONException e) {
                // Not JSON: AsyncHttpPost gives the exception text of a network error.
                cb.onError(ResultCodes.CertDownload_Failed.GetIntger(), result);
                return;
            }
            // Reached only after downloadedCert was set in this reply, so onSuccess always
            // receives the new certificate.
            cb.onSuccess(downloadedCert);
        });
    }

    /**
     * Stores the downloaded certificate and its private key (encrypted under the PIN) for the
     * device id, once the certificate is checked to be for the downloaded key pair.
     */
    public void map4Install(SignCallBack cb) {
        // Catches an install with no download, and also a second install after the pending data
        // was cleared.
        if (downloadedCert == null) {
            cb.onError(ResultCodes.CertificateData_Not_Found.GetIntger(), "no certificate downloaded");
            return;
        }
        try {
            X509CertificateHolder cert = new X509CertificateHolder(Base64.decode(downloadedCert));
            // Compares the DER SubjectPublicKeyInfo bytes of the certificate with those of the
            // in-memory public key, so a certificate issued for another request is rejected before
            // anything is stored.
            if (!Arrays.equals(cert.getSubjectPublicKeyInfo().getEncoded(), keyPair.getPublic().getEncoded())) {
                cb.onError(ResultCodes.InstallSignCert_Failed.GetIntger(), "certificate is not for the key pair");
                return;
            }
            // A fresh 16-byte salt and 12-byte GCM IV are made for each install; Sign reads them
            // back at fixed offsets.
            byte[] salt = new byte[16], iv = new byte[12];
            SecureRandom random = new SecureRandom();
            random.nextBytes(salt);
            random.nextBytes(iv);
            // Seals the PKCS#8 encoding of the private key. GCM appends a 16-byte tag, so the
            // sealed part is the key length plus 16.
            byte[] sealed = pinCipher(Cipher.ENCRYPT_MODE, pinCode, salt, iv).doFinal(keyPair.getPrivate().getEncoded());
            // Stored layout, Base64-encoded: salt in bytes 0–15, IV in 16–27, then ciphertext and
            // tag from byte 28 on. Any earlier entry for the same device id is overwritten, and
            // apply() writes in the background.
            store.edit().putString("cert_" + deviceId, downloadedCert)
                    .putString("key_" + deviceId, Base64.toBase64String(concat(salt, iv, sealed))).apply();
        } catch (Exception e) {
            // Any exception, including a null keyPair or store, is reported as
            // InstallSignCert_Failed. The pending data is kept, so the install can be tried again.
            cb.onError(ResultCodes.InstallSignCert_Failed.GetIntger(), e.toString());
            return;
        }
        // Pending data is cleared only after a successful write, so a second call now fails with
        // CertificateData_Not_Found.
        downloadedCert = null;
        keyPair = null;
        cb.onSuccess("");
    }

    /** The installed certificate (Base64 DER) for the current device id, or "". */
    public String GetCert() {
        // Keyed by the current deviceId, so this returns "" until map4Install has run for that id.
        return store.getString("cert_" + deviceId, "");
    }

    /** Signs data (UTF-8) with the device's key; onSuccess gets the Base64 signature. */
    public void Sign(String data, String pin, SignCallBack cb) {
        // Only the sealed key decides whether signing can go ahead; the certificate entry is not
        // read here.
        String key = store.getString("key_" + deviceId, null);
        if (key == null) {
            cb.onError(ResultCodes.CertificateData_Not_Found.GetIntger(), "no certificate installed");
            return;
        }
        try {
            byte[] blob = Base64.decode(key);
            // Splits the blob using the layout map4Install wrote: the salt is bytes 0–15, the IV
            // is 16–27, and ciphertext plus tag run from 28 to the end.
            byte[] pkcs8 = pinCipher(Cipher.DECRYPT_MODE, pin, Arrays.copyOf(blob, 16), Arrays.copyOfRange(blob, 16, 28))
                    .doFinal(blob, 28, blob.length - 28);
            PrivateKey privateKey = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
            Signature signature = Signature.getInstance(SIGN_ALGORITHM);
            signature.initSign(privateKey);
            // Data is signed as its UTF-8 bytes, so a verifier must hash the same encoding.
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            cb.onSuccess(Base64.toBase64String(signature.sign()));
        } catch (AEADBadTagException e) {
            cb.onError(ResultCodes.VerifyPin_Failed.GetIntger(), "wrong PIN");
        } catch (GeneralSecurityException e) {
            cb.onError(ResultCodes.GenerateSignature_Failed.GetIntger(), e.toString());
        }
    }

    /** AES-GCM under a key derived from the PIN; a wrong PIN fails the GCM tag on decryption. */
    private static Cipher pinCipher(int mode, String pin, byte[] salt, byte[] iv) throws GeneralSecurityException {
        // PBKDF2-HMAC-SHA256 turns the PIN and salt into a 256-bit AES key over 10000 iterations.
        // The same PIN and salt always give the same key, which is how Sign reproduces the install
        // key.
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(pin.toCharArray(), salt, 10000, 256)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The tag is 128 bits. A given key and IV pair must not encrypt twice; this holds because
        // each install draws a new salt and a new IV.
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }

    private static byte[] concat(byte[] a, byte[] b, byte[] c) {
        // copyOf sizes the array for all three parts and copies a. For example, lengths 16, 12 and
        // 49 give 77 bytes, with b starting at 16 and c at 28.
        byte[] all = Arrays.copyOf(a, a.length + b.length + c.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        System.arraycopy(c, 0, all, a.length + b.length, c.length);
        return all;
    }

    private static void post(String url, JSONObject param, AsyncHttpPost.Listener listener) {
        // The body is serialised once here; execute receives the URL and the content type.
        AsyncHttpPost post = new AsyncHttpPost(param.toString());
        post.setListener(listener);
        post.execute(url, "application/json; charset=UTF-8");
    }
}
