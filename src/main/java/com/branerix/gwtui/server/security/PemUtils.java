/*
 * Parses text holding one or more certificates into CertWrapper objects through the standard X.509
 * CertificateFactory.
 */
package com.branerix.gwtui.server.security;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads certificates in PEM (or DER) form.
 */
public final class PemUtils
{
    private PemUtils()
    {
    }

    /**
     * @return the certificates of the text, none when it holds no certificate
     */
    public static List<CertWrapper> getCertificates(String a_pem)
    {
        List<CertWrapper> certificates = new ArrayList<CertWrapper>();
        try
        {
            // ISO-8859-1 maps each char to one byte, so the PEM text reaches the factory byte for
            // byte.
            for (Certificate certificate : CertificateFactory.getInstance("X.509")
                    .generateCertificates(new ByteArrayInputStream(a_pem.getBytes(StandardCharsets.ISO_8859_1))))
            {
                certificates.add(new CertWrapper(certificate));
            }
        }
        catch (CertificateException e)
        {
            // One bad certificate clears the list, so the caller gets all certificates or none.
            certificates.clear();
        }
        return certificates;
    }
}
