package com.branerix.gwtui.server.ln;

import com.branerix.gwtui.server.security.CertPrincipal;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * An entry of a key store: its alias and certificate.
 */
public class StoreEntry
{
    private final String m_alias;
    private final Certificate m_certificate;

    public StoreEntry(String a_alias, Certificate a_certificate)
    {
        m_alias = a_alias;
        m_certificate = a_certificate;
    }

    public String getAlias()
    {
        return m_alias;
    }

    public X509Certificate getCertificate()
    {
        return (X509Certificate) m_certificate;
    }

    /**
     * @return the subject of the certificate
     */
    public CertPrincipal getSubject()
    {
        return new CertPrincipal(getCertificate().getSubjectX500Principal());
    }
}
