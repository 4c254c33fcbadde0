/*
 * Stand-in for the ERP connector library (com.branerix.erpln), which is not available here: where
 * and as whom to connect to the ERP server.
 */
package com.branerix.erpln.jca;

import java.util.LinkedHashMap;
import java.util.Map;

public class ConnectionSpecImpl
{
    private String m_backend;
    private int m_port;
    private String m_user;
    private final Map<String, String> m_properties = new LinkedHashMap<String, String>();

    public void setBackend(String a_host)
    {
        m_backend = a_host;
    }

    public String getBackend()
    {
        return m_backend;
    }

    public void setPort(int a_port)
    {
        m_port = a_port;
    }

    public int getPort()
    {
        return m_port;
    }

    public void setUser(String a_user)
    {
        m_user = a_user;
    }

    public String getUser()
    {
        return m_user;
    }

    public void setPassword(String a_password)
    {
        m_properties.put("password", a_password);
    }

    public void setActivationType(String a_activation)
    {
        m_properties.put("activation", a_activation);
    }

    public void setBSE(String a_bse)
    {
        m_properties.put("bse", a_bse);
    }

    public void setTenant(String a_tenant)
    {
        m_properties.put("tenant", a_tenant);
    }

    public void setBshellName(String a_bshell)
    {
        m_properties.put("bshell", a_bshell);
    }

    public void setCommand(String a_command)
    {
        m_properties.put("command", a_command);
    }

    public void setDaemonOptions(String a_options)
    {
        m_properties.put("daemonoptions", a_options);
    }

    public void setClientLanguage(String a_language)
    {
        m_properties.put("clientlanguage", a_language);
    }

    public void setClientLocale(String a_locale)
    {
        m_properties.put("clientlocale", a_locale);
    }

    public void setClientLocationHost(String a_host)
    {
        m_properties.put("clienthost", a_host);
    }

    public void setClientLocationIP(String a_ip)
    {
        m_properties.put("clientip", a_ip);
    }

    /**
     * @return the settings of the connection other than host, port and user, by name
     */
    public Map<String, String> getProperties()
    {
        return m_properties;
    }
}
