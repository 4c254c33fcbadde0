/*
 * Creates KeyStore objects by KeystoreType and makes sure the BouncyCastle provider is registered;
 * the static block runs once, when the class is loaded, before any method here runs.
 */
package com.branerix.gwtui.server.ln;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Key store helpers; registers the BouncyCastle provider that the certificate code uses.
 */
public final class SecurityUtil
{
    static
    {
        // The check avoids adding a second instance when BouncyCastle is already installed in this
        // JVM.
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null)
        {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    private SecurityUtil()
    {
    }

    public static KeyStore getKeyStoreInstance(KeystoreType a_type) throws GeneralSecurityException
    {
        return KeyStore.getInstance(a_type == null ? KeystoreType.JKS.name() : a_type.name());
    }

    /**
     * @return a new, empty key store of the type
     */
    public static KeyStore createKeyStore(KeystoreType a_type)
    {
        try
        {
            KeyStore keyStore = getKeyStoreInstance(a_type);
            // Loading from null input initializes an empty store; a KeyStore takes no entries
            // before it is loaded.
            keyStore.load(null, null);
            return keyStore;
        }
        catch (Exception e)
        {
            throw new KeystoreException(e);
        }
    }
}
