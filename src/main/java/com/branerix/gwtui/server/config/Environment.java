/*
 * Wraps one environment node of the configuration and reads and writes its child keys directly on
 * that node. Each getter gives a default when its key is absent: empty text, port 0, false, the
 * activation baanlogin or the poll rate m1. The password is stored and read through
 * WebuiProperties' password helpers instead of as a plain property.
 */
package com.branerix.gwtui.server.config;

import org.apache.commons.configuration.HierarchicalConfiguration;

/**
 * One ERP environment of the configuration: where its server runs and how to connect to it.
 */
public class Environment
{
    /**
     * Package-visible because EnvironmentAccessor uses this key both to add an environment and to
     * find one by name.
     */
    static final String KEY_NAME = "name";
    private static final String KEY_HOST = "host";
    private static final String KEY_PORT = "port";
    private static final String KEY_ACTIVATION = "activation";
    private static final String KEY_BSE = "bse";
    private static final String KEY_USE_UPN = "useupn";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_BSHELL = "bshell";
    private static final String KEY_COMMAND = "command";
    private static final String KEY_SYSTEM_MESSAGES = "sysmsg";
    private static final String KEY_POLL_RATE = "pollrate";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_DAEMON_DIR = "daemondir";

    /**
     * Setters change this node itself, not a copy of it.
     */
    private final HierarchicalConfiguration m_config;

    /**
     * @param a_config the environment's node of the configuration
     */
    Environment(HierarchicalConfiguration a_config)
    {
        m_config = a_config;
    }

    /**
     * Shares the other object's node rather than copying it, so both objects see each other's
     * changes.
     */
    public Environment(Environment a_other)
    {
        this(a_other.m_config);
    }

    public String getName()
    {
        // Empty when the node has no name; EnvironmentAccessor finds environments by exact
        // equality with this value.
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
        // An absent port reads as 0; a value that is not an integer makes getInt throw a
        // conversion exception.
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

    public boolean isSystemMessages()
    {
        return m_config.getBoolean(KEY_SYSTEM_MESSAGES, false);
    }

    /**
     * @return the name of the poll interval of system messages, see <code>SystemMessagePoll</code>
     */
    public String getPollRate()
    {
        // The default is the name of the SystemMessagePoll constant m1, whose list box value is
        // its ordinal 2 plus 1, that is 3.
        return m_config.getString(KEY_POLL_RATE, "m1");
    }

    /**
     * @return the password of the user of single sign-on logins, decrypted
     */
    public String getPassword()
    {
        String password = WebuiProperties.getPassword(m_config, KEY_PASSWORD);
        // A null from the helper becomes empty text, so callers need no null check.
        return password == null ? "" : password;
    }

    public String getDaemonDir()
    {
        return m_config.getString(KEY_DAEMON_DIR, "");
    }

    public void setHost(String a_host)
    {
        m_config.setProperty(KEY_HOST, a_host);
    }

    public void setPort(int a_port)
    {
        // Stored as a number and read back by getPort.
        m_config.setProperty(KEY_PORT, a_port);
    }

    public void setActivation(String a_activation)
    {
        m_config.setProperty(KEY_ACTIVATION, a_activation);
    }

    public void setBse(String a_bse)
    {
        m_config.setProperty(KEY_BSE, a_bse);
    }

    public void setUseUpn(boolean a_useUpn)
    {
        // Stored as a boolean, which getBoolean in isUseUpn reads back.
        m_config.setProperty(KEY_USE_UPN, a_useUpn);
    }

    public void setUserName(String a_userName)
    {
        m_config.setProperty(KEY_USERNAME, a_userName);
    }

    public void setBshell(String a_bshell)
    {
        m_config.setProperty(KEY_BSHELL, a_bshell);
    }

    public void setCommand(String a_command)
    {
        m_config.setProperty(KEY_COMMAND, a_command);
    }

    public void setSystemMessages(boolean a_systemMessages)
    {
        m_config.setProperty(KEY_SYSTEM_MESSAGES, a_systemMessages);
    }

    public void setPollRate(String a_pollRate)
    {
        m_config.setProperty(KEY_POLL_RATE, a_pollRate);
    }

    /**
     * Stores the password encrypted.
     */
    public void setPassword(String a_password)
    {
        // Goes through WebuiProperties so that the key holds the encrypted form, which getPassword
        // decrypts again.
        WebuiProperties.setPassword(m_config, KEY_PASSWORD, a_password);
    }

    public void setDaemonDir(String a_daemonDir)
    {
        m_config.setProperty(KEY_DAEMON_DIR, a_daemonDir);
    }
}
