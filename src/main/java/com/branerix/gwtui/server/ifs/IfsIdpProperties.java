package com.branerix.gwtui.server.ifs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.owasp.esapi.codecs.Base64;

/**
 * Class IfsIdpProperties.
 */
public class IfsIdpProperties
{
    /** The entityId. */
    private String m_entityId;

    /** The login url. */
    private String m_loginUrl;

    /** The logout url. */
    private String m_logoutUrl;

    /** The metadata xml.*/
    private String m_metaDataXml;

    /** The cookie name. */
    private String m_cookieName;

    /** The cookie domain. */
    private String m_cookieDomain;

    /**
     * Get a the entity id.
     *
     * @return String - entity id
     */
    public String getEntityId()
    {
        return m_entityId;
    }

    /**
     * Get a the sso url.
     *
     * @return String - sso url
     */
    public String getSsoUrl()
    {
        return m_loginUrl;
    }

    /**
     * Get a the slo url.
     *
     * @return String - the slo url
     */
    public String getSloUrl()
    {
        return m_logoutUrl;
    }

    /**
     * Get a the metadata xml.
     *
     * @return String - the metadata xml
     */
    public String getMetadataXml()
    {
        return m_metaDataXml;
    }

    /**
     * Get a the last activity cookie name.
     *
     * @return String - cookie name.
     */
    public String getLastActivityCookieName()
    {
        return m_cookieName;
    }

    /**
     * Get a the last activity domain name.
     *
     * @return String - domain name.
     */
    public String getLastActivityDomainName()
    {
        return m_cookieDomain;
    }

    /**
     * Load the properties from file.
     *
     * @param propertiesFile - properties file
     * @throws IOException - thrown i/o exception
     */
    public void load(File propertiesFile) throws IOException
    {
        // Fields are assigned while reading, so a failure part way leaves earlier fields updated
        // and later ones unchanged. Any key absent from the file yields a null field.
        Properties properties = new Properties();
        InputStream inputStream = null;
        try
        {
            inputStream = new FileInputStream(propertiesFile);

            properties.load(inputStream);

            m_entityId = properties.getProperty("idp.saml.entityid");
            m_loginUrl = properties.getProperty("idp.saml.sso.url");
            m_logoutUrl = properties.getProperty("idp.saml.slo.url");

            // The metadata is stored base64-encoded in a single property, and the decoded bytes
            // are read as UTF-8.
            String metaBase64 = properties.getProperty("idp.saml.metadata.xml.base64");
            byte[] metaData = metaBase64 == null ? null : Base64.decode(metaBase64);
            m_metaDataXml = metaData == null ? null : new String(metaData,"UTF-8");

            m_cookieName = properties.getProperty("idp.last.activity.cookie.name");
            m_cookieDomain = properties.getProperty("idp.last.activity.domain.name");

        }
        finally
        {
            // Closes the stream even if loading fails. It is null if the file could not be opened.
            IOUtils.closeQuietly(inputStream);
        }
    }
}
