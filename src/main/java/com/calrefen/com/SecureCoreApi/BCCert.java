/*
 * Pulls one X.509 certificate out of a Base64 PKCS#7 (CMS signed-data) bundle and returns it
 * re-encoded as Base64 DER. Every parse or lookup failure comes out as IllegalArgumentException.
 */
package com.calrefen.com.SecureCoreApi;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.util.encoders.Base64;

/**
 * Certificate helpers on BouncyCastle.
 */
public class BCCert {

    /**
     * Takes a Base64 PKCS#7 bundle and returns the Base64 DER of its (first) certificate. A bundle
     * that does not parse throws IllegalArgumentException.
     */
    public String getCertFromP7b(String p7b) {
        try {
            CMSSignedData signedData = new CMSSignedData(Base64.decode(p7b));
            // A null selector matches every certificate, and the store's order decides which one
            // comes first. An empty bundle makes next() throw, and the catch below turns that into
            // IllegalArgumentException.
            X509CertificateHolder cert = (X509CertificateHolder) signedData.getCertificates().getMatches(null).iterator().next();
            return Base64.toBase64String(cert.getEncoded());
        } catch (Exception e) {
            throw new IllegalArgumentException("not a PKCS#7 certificate bundle", e);
        }
    }
}
