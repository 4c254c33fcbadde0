package com.branerix.gwtui.server.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import org.apache.commons.codec.binary.Base64;

/**
 * Reads key stores that settings carry as text.
 */
public final class KeyStoreUtil
{
    private KeyStoreUtil()
    {
    }

    /**
     * @param a_base64 a PKCS12 key store, base64 encoded
     * @param a_password its password
     * @return the key store, or null when it can't be read with the password
     */
    public static KeyStore getPkcs12(String a_base64, String a_password)
    {
        try
        {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(new ByteArrayInputStream(Base64.decodeBase64(a_base64)),
                a_password == null ? null : a_password.toCharArray());
            return keyStore;
        }
        catch (GeneralSecurityException | IOException e)
        {
            return null;
        }
    }
}
