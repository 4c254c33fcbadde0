package com.branerix.gwtui.server.ifs;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.owasp.esapi.codecs.Base64;

/**
 * Class IfsSpProperties.
 */
public class IfsSpProperties
{
    /** Application type. */
    private static final String TYPE = "LN";

    /** The sp name. */
    private String m_name;

    /** The sp description. */
    private String m_description;

    /** The sp entityId. */
    private String m_entityId;

    /** The sp application URL. */
    private String m_applUrl;

    /** The sp login URL. */
    private String m_loginUrl;

    /** The sp logout URL. */
    private String m_logoutUrl;

    /** The sp certificate. */
    private String m_certificate;

    /** The sp metadata as xml. */
    private String m_metadata;

    /**
     * Create an instance of SP properties.
     * @param a_hostname - hostname
     * @param a_port - port
     * @param a_contextPath - context path
     * @return IfsSpProperties - sp properties
     */
    public static IfsSpProperties getInstance(String a_hostname, int a_port, String a_contextPath)
    {
        IfsSpProperties props = new IfsSpProperties();

        props.m_name = String.format("LN_UI_%s_%d", a_hostname, a_port);
        props.m_description = String.format("LN UI (%s:%d)", a_hostname, a_port);
        props.m_entityId = String.format("urn:%s_%d:ln", a_hostname, a_port);

        props.m_applUrl = String.format("https://%s:%d%s", a_hostname, a_port, a_contextPath);
        props.m_loginUrl = String.format("https://%s:%d%s/servlet/fslogin", a_hostname, a_port, a_contextPath);
        // The logout path matches the "/fedletSloPOST" endpoint IfsConfigurationBuilder writes
        // into sp.xml.
        props.m_logoutUrl = String.format("https://%s:%d%s/fedletSloPOST", a_hostname, a_port, a_contextPath);

        return props;
    }

    /**
     * Get name.
     * @return String - name
     */
    public String getName()
    {
        return m_name;
    }

    /**
     * Get description.
     * @return  String - description
     */
    public String getDescription()
    {
        return m_description;
    }

    /**
     * Get entityId.
     * @return  String - entityId
     */
    public String getEntityId()
    {
        return m_entityId;
    }

    /**
     * Get application url.
     * @return String - application url
     */
    public String getApplicationUrl()
    {
        return m_applUrl;
    }


    /**
     * Get login url.
     * @return String - login url
     */
    public String getLoginUrl()
    {
        return m_loginUrl;
    }

    /**
     * Get the logout url.
     * @return String - logout url
     */
    public String getLogoutUrl()
    {
        return m_logoutUrl;
    }

    /**
     * Set the certificate.
     * @param a_certificate - certificate
     */
    public void setCertificate(String a_certificate)
    {
        m_certificate = a_certificate;
    }

    /**
     * Set the metadata from file.
     * @param a_spFile - sp configuration file
     * @throws IOException I/O exception
     */
    public void setMetadata(File a_spFile) throws IOException
    {
        // The whole file is read as UTF-8 text and later stored base64-encoded by persist.
        m_metadata = FileUtils.readFileToString(a_spFile, "UTF-8");
    }

    /**
     * Replaces the file's content. Name, description, entity ID and URLs are the values filled in
     * by getInstance. The certificate entry is written only when set and non-empty, and the
     * metadata entry only when set.
     */
    public void persist(File propertiesFile) throws IOException
    {
        Properties properties = new Properties();
        Writer output = new PrintWriter(propertiesFile, "UTF-8");
        try
        {
            properties.setProperty("sp.name", m_name);
            properties.setProperty("sp.description", m_description);
            properties.setProperty("sp.applicationtype", TYPE);
            properties.setProperty("sp.entityid", m_entityId);
            properties.setProperty("sp.sso.url", m_loginUrl);
            properties.setProperty("sp.slo.url", m_logoutUrl);

            if(m_certificate != null && !m_certificate.isEmpty())
                properties.setProperty("sp.signing.certificate.base64", m_certificate);

            if(m_metadata != null)
            {
                String encoded = Base64.encodeBytes(m_metadata.getBytes("UTF-8"), 8);


                properties.setProperty("sp.saml.metadata.xml.base64", encoded);
            }

            properties.store(output, "");
        }
        finally
        {
            // Closes the writer even if storing fails.
            IOUtils.closeQuietly(output);
        }

    }
}
