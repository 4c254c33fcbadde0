/*
 * Reads and writes the workbench deployer settings in a configuration node. The host, login and
 * port are kept as plain text, and the two application server passwords go through
 * WebuiProperties' password helpers. setProperty and setPassword accept any key, so callers can
 * also write keys that this class never reads.
 */
package com.branerix.gwtui.server.config;

import org.apache.commons.configuration.HierarchicalConfiguration;

/**
 * Settings of the workbench deployer and the application server it deploys to.
 */
public class GenericDeploymentSettings
{
    /**
     * XPath keys relative to the given configuration, each one under workbenchdeployer.
     */
    private static final String KEY_MANAGER_PASSWORD = "workbenchdeployer/applicationservermanagerpassword";
    private static final String KEY_DEPLOYER_PASSWORD = "workbenchdeployer/applicationserverdeployerpassword";
    private static final String KEY_HOST = "workbenchdeployer/host";
    private static final String KEY_LOGIN = "workbenchdeployer/login";
    private static final String KEY_PORT = "workbenchdeployer/port";

    private final HierarchicalConfiguration m_config;

    public GenericDeploymentSettings(HierarchicalConfiguration a_config)
    {
        m_config = a_config;
    }

    /**
     * Writes the value as plain text, so passwords must be stored with setPassword instead.
     */
    public void setProperty(String a_key, String a_value)
    {
        m_config.setProperty(a_key, a_value);
    }

    /**
     * Stores the password encrypted under the key.
     */
    public void setPassword(String a_key, String a_plainTextPassword)
    {
        WebuiProperties.setPassword(m_config, a_key, a_plainTextPassword);
    }

    public String getDeployerPassword()
    {
        // Unlike the other getters this has no default here; whatever WebuiProperties.getPassword
        // returns for a missing key is passed on unchanged.
        return WebuiProperties.getPassword(m_config, KEY_DEPLOYER_PASSWORD);
    }

    public String getManagerPassword()
    {
        return WebuiProperties.getPassword(m_config, KEY_MANAGER_PASSWORD);
    }

    public String getLoginName()
    {
        return m_config.getString(KEY_LOGIN, "");
    }

    public String getHostAddress()
    {
        return m_config.getString(KEY_HOST, "");
    }

    public String getPort()
    {
        // The port is kept as text, so nothing checks that it is a number; an absent port reads as
        // empty text.
        return m_config.getString(KEY_PORT, "");
    }

    public void setPort(String a_port)
    {
        m_config.setProperty(KEY_PORT, a_port);
    }
}
