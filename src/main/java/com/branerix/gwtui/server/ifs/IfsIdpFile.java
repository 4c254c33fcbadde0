/*
 * Reads individual facts from an IdP metadata file. Each accessor parses the file again on every
 * call, so it sees the current content on disk. Failures are swallowed and reported as a null date
 * or an empty string rather than as exceptions.
 */
package com.branerix.gwtui.server.ifs;

import com.branerix.gwtui.server.ConfigurationException;
import com.branerix.gwtui.server.config.XmlDoc;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;

public class IfsIdpFile
{
    private final File m_file;

    /**
     * A directory means idp.xml inside it. Any other path, including one that does not exist yet,
     * is used directly as the file.
     */
    public IfsIdpFile(File a_path)
    {
        if(a_path.isDirectory())
            m_file = new File(a_path,"idp.xml");
        else
            m_file = a_path;
    }

    /**
     * Base64-decodes the text of the IdP signing KeyDescriptor's X509Certificate, parses it as an
     * X.509 certificate and returns its expiry date. Returns null when parsing, decoding or
     * certificate reading fails.
     */
    public Date getSigningUntilDate()
    {
        Date until = null;

        try
        {
            XmlDoc idp = XmlDoc.parseFrom(m_file);

            String tokenSigningCertificate =
                idp.getElement(
                    "/EntityDescriptor/IDPSSODescriptor" +
                        "/KeyDescriptor[@use='signing']" +
                            "/KeyInfo/X509Data/X509Certificate");

            byte[] decoded =
                Base64.decodeBase64(tokenSigningCertificate.getBytes("UTF-8"));

            // javax.security.cert has no implementation on Java 17; java.security.cert reads the same certificate.
            X509Certificate certificate = (X509Certificate)
                CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(decoded));

            until = certificate.getNotAfter();
        }
        catch (ConfigurationException e)  {}
        catch (UnsupportedEncodingException e) {}
        catch(CertificateException e) { }

        return until;
    }

    public String getBaseUrl()
    {
        String url = "";
        try
        {
            XmlDoc idp = XmlDoc.parseFrom(m_file);
            url = idp.getAttribute(
                "/EntityDescriptor/IDPSSODescriptor" +
                    "/ArtifactResolutionService/@Location");

            // Keeps everything before the first "artifactresolution", so a Location of
            // A/ifs/artifactresolution yields A/ifs/ with its trailing slash. A Location without
            // that text yields "".
            int end = url.indexOf("artifactresolution");
            url = end < 0 ? "" : url.substring(0,end);
        }
        catch (ConfigurationException e) {}

        return url;
    }

    public String getEntityId()
    {
        String entityId = "";
        try
        {
            XmlDoc idp = XmlDoc.parseFrom(m_file);
            entityId = idp.getAttribute("/EntityDescriptor/@entityID");
        }
        catch (ConfigurationException e) {}

        return entityId;
    }
}
