package com.renmeno.ebxml.trp.security;

import com.renmeno.ebxml.trp.utils.TRPException;

import java.security.Key;
import java.security.cert.Certificate;

/**
 * KeyStoreHandler interface provide methods to access a KeyStore
 */
public interface KeyStoreHandler {
    /** predefined URL for PKCS11 token */
    public static final String PKCSTOKEN_URL = "pkcs11://tokenName/";
    /** default password */
    public static final String DEFAULT_KEYSTORE_PASSWORD = "jeus";

    /**
     * destroy KeyStoreHandler
     */
    void destroy();

    /**
     * Returns provider for notificate to HSM
     *
     * @return (HSM provider)
     */
    String getProvider();

    /**
     * make keystore handler get key from keystore
     *
     * @param alias (keystore label)
     * @param password (keystore access password)
     * @return Key (the key object)
     * @exception TRPException (error during accessing the key)
     */
    public Key getKey(String alias, char[] password)
            throws TRPException;

    /**
     * make keystore handler getCertificates from keystore
     *
     * @param label (keystore label)
     * @return Certificate (the Certificate object)
     * @exception TRPException (error during accessing the Certificate)
     */
    public Certificate getCertificate(String label)
            throws TRPException;


}
