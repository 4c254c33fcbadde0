package com.branerix.gwtui.server;

import java.util.HashSet;
import java.util.Set;

/**
 * A user of the web UI, as the login established him.
 */
public class User
{
    private final String m_name;
    private final String m_upn;
    private String m_password;
    private String m_tenant = "";
    private String m_response = "";
    private final Set<String> m_securityRoles = new HashSet<String>();

    public User(String a_name)
    {
        this(a_name, a_name);
    }

    /**
     * @param a_upn the user principal name, such as user@domain
     */
    public User(String a_name, String a_upn)
    {
        m_name = a_name;
        m_upn = a_upn;
    }

    public String getName()
    {
        return m_name;
    }

    public String getUpn()
    {
        return m_upn;
    }

    /**
     * @return the name shown for the user: the principal name
     */
    public String getDisplayName()
    {
        return m_upn;
    }

    public String getPassword()
    {
        return m_password;
    }

    public void setPassword(String a_password)
    {
        m_password = a_password;
    }

    /**
     * @return the tenant, empty when the user has none
     */
    public String getTenant()
    {
        return m_tenant;
    }

    public void setTenant(String a_tenant)
    {
        m_tenant = a_tenant == null ? "" : a_tenant;
    }

    /**
     * @return the token of a single sign-on that stands for the password, empty when there is none
     */
    public String getResponse()
    {
        return m_response;
    }

    public void setResponse(String a_response)
    {
        m_response = a_response == null ? "" : a_response;
    }

    public boolean hasSecurityRole(String a_role)
    {
        return m_securityRoles.contains(a_role);
    }

    @Override
    public String toString()
    {
        return m_name;
    }
}
