package com.branerix.gwtui.server.webserver;

import com.branerix.gwtui.server.ln.KeystoreImpl;
import com.branerix.gwtui.server.security.CertPrincipal;

import java.io.File;

/**
 * The key store of the web server's HTTPS connector; its key pair is named after the host.
 */
public class HttpsKeyStore extends KeystoreImpl
{
    private final String m_host;

    /**
     * @param a_fqdnHost the fully qualified name of this host
     */
    public HttpsKeyStore(String a_fqdnHost, File a_file, String a_password)
    {
        super(a_file, a_password, a_fqdnHost);
        m_host = a_fqdnHost;
    }

    /**
     * Builds a new key pair for the subject CN=&lt;host&gt;.
     */
    public void build()
    {
        CertPrincipal subject = new CertPrincipal();
        subject.setCommonName(m_host);
        build(subject);
    }
}
