package com.branerix.gwtui.server.config;

/**
 * A logical id, such as <code>lid://infor.ln.dev</code>, that stands for an environment.
 */
public class LogicalId
{
    private final String m_name;
    private final String m_environment;

    public LogicalId(String a_name, String a_environment)
    {
        m_name = a_name;
        m_environment = a_environment;
    }

    public String getName()
    {
        return m_name;
    }

    public String getEnvironment()
    {
        return m_environment;
    }
}
