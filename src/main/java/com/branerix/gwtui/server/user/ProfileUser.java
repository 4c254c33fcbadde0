package com.branerix.gwtui.server.user;

/**
 * A user who has settings or profiles in the config directory, with his tenant in a multi-tenant
 * installation.
 */
public class ProfileUser
{
    private final String m_name;
    private final String m_tenant;

    public ProfileUser(String a_name)
    {
        this(a_name, null);
    }

    public ProfileUser(String a_name, String a_tenant)
    {
        m_name = a_name;
        m_tenant = a_tenant;
    }

    public String getName()
    {
        return m_name;
    }

    public String getTenant()
    {
        return m_tenant;
    }
}
