/*
 * Declares what a secure-core implementation must provide. It has three string properties, each
 * with a setter and getter: the signing certificate bundle, the double certificate bundle and the
 * double private key in encrypted form. It also has CertChange, which returns a ResultCodes value.
 */
package com.calrefen.com.SecureCoreApi;

/**
 * The certificate calls a secure core offers: the downloaded certificates and encrypted key, and
 * the certificate change request.
 */
public abstract class SecureCoreApi {

    public abstract void setP7b(String p7b);

    public abstract void setDoubleP7b(String doubleP7b);

    public abstract void setDoubleEncryptedPrivateKey(String doubleEncryptedPrivateKey);

    public abstract String getP7b();

    public abstract String getDoubleP7b();

    public abstract String getDoubleEncryptedPrivateKey();

    /**
     * All fifteen parameters are Strings, so the compiler cannot catch arguments passed in the
     * wrong position; implementations and callers must agree on this exact order.
     */
    public abstract ResultCodes CertChange(String pass, String ThreeId, String projectId, String keyId, String Dn, String Ext, String Base64,
                                           String invoiceType, String invoice, String linkMan, String linkPhone, String note,
                                           String devName, String P10, String DoubleP10);
}
