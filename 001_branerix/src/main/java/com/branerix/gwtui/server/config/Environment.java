package com.branerix.gwtui.server.config;

import org.apache.commons.configuration.HierarchicalConfiguration;

/**
 * One ERP environment of the configuration: where its server runs and how to connect to it.
 */
public class Environment
{
    static final String KEY_NAME = "name";
    private static final String KEY_HOST = "host";
    private static final String KEY_PORT = "port";
    private static final String KEY_ACTIVATION = "activation";
    private static final String KEY_BSE = "bse";
    private static final String KEY_USE_UPN = "useupn";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_BSHELL = "bshell";
    private static final String KEY_COMMAND = "command";

    private final HierarchicalConfiguration m_config;

    /**
     * @param a_config the environment's node of the configuration
     */
    Environment(HierarchicalConfiguration a_config)
    {
        m_config = a_config;
    }

    public Environment(Environment a_other)
    {
        this(a_other.m_config);
    }

    public String getName()
    {
        return m_config.getString(KEY_NAME, "");
    }

    /**
     * @return the name of the environment's activation, see <code>Activation</code>
     */
    public String getActivation()
    {
        return m_config.getString(KEY_ACTIVATION, "baanlogin");
    }

    public String getHost()
    {
        return m_config.getString(KEY_HOST, "");
    }

    public int getPort()
    {
        return m_config.getInt(KEY_PORT, 0);
    }

    public String getBse()
    {
        return m_config.getString(KEY_BSE, "");
    }

    public boolean isUseUpn()
    {
        return m_config.getBoolean(KEY_USE_UPN, false);
    }

    public String getUserName()
    {
        return m_config.getString(KEY_USERNAME, "");
    }

    public String getBshell()
    {
        return m_config.getString(KEY_BSHELL, "");
    }

    public String getCommand()
    {
        return m_config.getString(KEY_COMMAND, "");
    }
}
