/*
 * Holds four user attributes as mutable text. Each starts as an empty string, so an attribute the
 * lookup never sets reads as empty rather than null.
 */
package com.branerix.gwtui.shared;

import java.io.Serializable;

/**
 * A user as the attribute service knows him; values that are not set are empty.
 */
public class LookupUser implements Serializable
{
    private String m_commonName = "";
    private String m_emailAddress = "";
    private String m_identity2 = "";
    private String m_tenant = "";

    public String getCommonName()
    {
        return m_commonName;
    }

    public void setCommonName(String a_commonName)
    {
        // Setters store what they receive, so passing null replaces the empty default with null.
        m_commonName = a_commonName;
    }

    public String getEmailAddress()
    {
        return m_emailAddress;
    }

    public void setEmailAddress(String a_emailAddress)
    {
        m_emailAddress = a_emailAddress;
    }

    public String getIdentity2()
    {
        return m_identity2;
    }

    public void setIdentity2(String a_identity2)
    {
        m_identity2 = a_identity2;
    }

    public String getTenant()
    {
        return m_tenant;
    }

    public void setTenant(String a_tenant)
    {
        m_tenant = a_tenant;
    }
}
