package com.branerix.gwtui.server.security;

import com.branerix.gwtui.server.util.DateUtil;

import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * A certificate of a chain, with what an import needs to know of it.
 */
public class CertWrapper
{
    private final X509Certificate m_certificate;

    public CertWrapper(Certificate a_certificate)
    {
        m_certificate = (X509Certificate) a_certificate;
    }

    public X509Certificate getX509Certificate()
    {
        return m_certificate;
    }

    /**
     * @return the common name of the subject, else the whole subject, as the alias of the entry
     */
    public String getAlias()
    {
        String commonName = new CertPrincipal(m_certificate.getSubjectX500Principal()).getCommonName();
        return commonName.isEmpty() ? m_certificate.getSubjectX500Principal().getName() : commonName;
    }

    /**
     * @return true for a certificate that its subject issued itself
     */
    public boolean isRootIssuer()
    {
        return m_certificate.getSubjectX500Principal().equals(m_certificate.getIssuerX500Principal());
    }

    /**
     * @return true when the other certificate's key signed this one
     */
    public boolean isIssuedBy(CertWrapper a_issuer)
    {
        if (!m_certificate.getIssuerX500Principal().equals(a_issuer.m_certificate.getSubjectX500Principal()))
        {
            return false;
        }
        try
        {
            m_certificate.verify(a_issuer.m_certificate.getPublicKey());
            return true;
        }
        catch (GeneralSecurityException e)
        {
            return false;
        }
    }

    public String printDetails()
    {
        return "Subject: " + m_certificate.getSubjectX500Principal().getName() + "\nIssuer: "
                + m_certificate.getIssuerX500Principal().getName() + "\nValid until: " + DateUtil.printDate(m_certificate.getNotAfter());
    }
}
