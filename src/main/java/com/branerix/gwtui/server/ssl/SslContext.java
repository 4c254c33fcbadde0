package com.branerix.gwtui.server.ssl;

import com.branerix.gwtui.server.util.KeyStoreUtil;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * The TLS context of this server's outgoing connections that present a client certificate (two way SSL).
 */
public final class SslContext
{
    private static final Logger LOG = ESAPI.getLogger(SslContext.class);
    private static final SslContext INSTANCE = new SslContext();

    private SSLContext m_context;

    private SslContext()
    {
    }

    public static SslContext getInstance()
    {
        return INSTANCE;
    }

    /**
     * Takes the client key of a key store; the server is trusted as the default trust store says.
     * @param a_base64 the key store, base64 encoded
     * @param a_password its password
     * @param a_type its type; only "PKCS12" is read
     * @return whether the key store could be used
     */
    public synchronized boolean setKeyStore(String a_base64, String a_password, String a_type)
    {
        KeyStore keyStore = "PKCS12".equals(a_type) ? KeyStoreUtil.getPkcs12(a_base64, a_password) : null;
        if (keyStore == null)
        {
            return false;
        }
        try
        {
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, a_password.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), null, null);
            m_context = context;
            return true;
        }
        catch (GeneralSecurityException e)
        {
            LOG.error(Logger.EVENT_FAILURE, "Cannot use the client key store", e);
            return false;
        }
    }

    /**
     * Makes the context the default of this process's HTTPS connections.
     */
    public synchronized void setAsDefault()
    {
        if (m_context != null)
        {
            SSLContext.setDefault(m_context);
            HttpsURLConnection.setDefaultSSLSocketFactory(m_context.getSocketFactory());
        }
    }
}
