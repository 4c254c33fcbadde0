/*
 * Holds the settings that IfsConfigurationBuilder reads to generate the federation files. It is a
 * plain mutable bean filled through setters, with non-null defaults for the keystore fields and
 * the certificate. The debug level defaults to 0, which the builder turns into "error".
 */
package com.branerix.gwtui.server.ifs;

public class IfsContext
{
    /**
     * Interpreted by IfsConfigurationBuilder: 1 means warning, 2 means message, and any other
     * value means error.
     */
    private int m_debugLevel;

    private String m_idpContent;

    private String m_keystoreAlias = "ChangeMe";

    private String m_keystorePassword = "ChangeMe";

    private String m_keystorePath = "ChangeMe";

    private String m_relyingPartyID;

    private String m_applicationUrl;

    private String m_httpsPort;

    private String m_description;

    private String m_name;

    /**
     * Empty rather than null by default, so consumers can call isEmpty directly. An empty value
     * makes the builder skip the SP key descriptors.
     */
    private String m_certificate = "";

    public int getDebugLevel()
    {
        return m_debugLevel;
    }

    public void setDebugLevel(int debugLevel)
    {
        m_debugLevel = debugLevel;
    }

    public String getIdpContent()
    {
        return m_idpContent;
    }

    public void setIdpContent(String idpContent)
    {
        m_idpContent = idpContent;
    }

    public String getKeystoreAlias()
    {
        return m_keystoreAlias;
    }

    public void setKeystoreAlias(String keystoreAlias)
    {
        m_keystoreAlias = keystoreAlias;
    }

    public String getKeystorePassword()
    {
        return m_keystorePassword;
    }

    public void setKeystorePassword(String keystorePassword)
    {
        m_keystorePassword = keystorePassword;
    }

    public String getKeystorePath()
    {
        return m_keystorePath;
    }

    public void setKeystorePath(String keystorePath)
    {
        m_keystorePath = keystorePath;
    }

    public String getRelyingPartyID()
    {
        return m_relyingPartyID;
    }

    public void setRelyingPartyID(String relyingPartyID)
    {
        m_relyingPartyID = relyingPartyID;
    }

    public String getApplicationUrl()
    {
        return m_applicationUrl;
    }

    public void setApplicationUrl(String applicationUrl)
    {
        m_applicationUrl= applicationUrl;
    }

    public String getHttpsPort()
    {
        return m_httpsPort;
    }

    public void setHttpsPort(String a_httpsPort)
    {
        m_httpsPort = a_httpsPort;
    }

    public String getDescription()
    {
        return m_description;
    }

    public void setDescription(String m_description)
    {
        this.m_description = m_description;
    }

    public String getName()
    {
        return m_name;
    }

    public void setName(String m_name)
    {
        this.m_name = m_name;
    }

    public String getSpCertificate()
    {
        return m_certificate;
    }

    /**
     * Null or empty input is ignored, so a value already set survives and can never be cleared
     * back to empty.
     */
    public void setSpCertificate(String a_certificate)
    {
        if(a_certificate != null && !a_certificate.isEmpty())
            m_certificate = a_certificate;
    }
}
