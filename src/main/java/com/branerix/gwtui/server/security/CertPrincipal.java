/*
 * Holds the six naming parts of a certificate subject as strings and converts between them and an
 * X500Principal. The constructor splits an RFC 2253 name into its RDNs and keeps the six known
 * types; toX500Principal builds a name back from the fields, most specific part first. Fields
 * start empty, so a subject without, say, a state gives "" rather than null.
 */
package com.branerix.gwtui.server.security;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

/**
 * The subject of a certificate: common name, organizational unit, organization, locality, state
 * and country.
 */
public class CertPrincipal
{
    private String m_commonName = "";
    private String m_organizationalUnit = "";
    private String m_organization = "";
    private String m_locality = "";
    private String m_state = "";
    private String m_country = "";

    public CertPrincipal()
    {
    }

    public CertPrincipal(X500Principal a_principal)
    {
        try
        {
            // LdapName lists RDNs from the rightmost, so when a type repeats, as in
            // CN=a,OU=x,OU=y,O=z, the leftmost value (OU=x) is assigned last and kept.
            for (Rdn rdn : new LdapName(a_principal.getName(X500Principal.RFC2253)).getRdns())
            {
                String value = String.valueOf(rdn.getValue());
                // Types are compared in upper case so cn counts as CN; any other type, such as an
                // e-mail attribute, is ignored.
                switch (rdn.getType().toUpperCase())
                {
                    case "CN": m_commonName = value; break;
                    case "OU": m_organizationalUnit = value; break;
                    case "O": m_organization = value; break;
                    case "L": m_locality = value; break;
                    case "ST": m_state = value; break;
                    case "C": m_country = value; break;
                    default: break;
                }
            }
        }
        catch (InvalidNameException e)
        {
            // A name the LDAP parser rejects becomes an unchecked exception, so callers need no
            // checked handling.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * @return the subject as an X.500 principal; empty parts are left out
     */
    public X500Principal toX500Principal()
    {
        StringBuilder name = new StringBuilder();
        // Listed from least to most specific; each part is inserted in front, so CN "a" and O "b"
        // give "O=b" and then "CN=a,O=b".
        String[][] parts = {{"C", m_country}, {"ST", m_state}, {"L", m_locality}, {"O", m_organization},
            {"OU", m_organizationalUnit}, {"CN", m_commonName}};
        for (String[] part : parts)
        {
            // Empty or null fields are skipped, and values are escaped so a comma in a value stays
            // inside its RDN.
            if (part[1] != null && !part[1].isEmpty())
            {
                name.insert(0, part[0] + "=" + Rdn.escapeValue(part[1]) + (name.length() > 0 ? "," : ""));
            }
        }
        return new X500Principal(name.toString());
    }

    public String getCommonName()
    {
        return m_commonName;
    }

    public void setCommonName(String a_commonName)
    {
        m_commonName = a_commonName;
    }

    public String getOrganizationalUnit()
    {
        return m_organizationalUnit;
    }

    public void setOrganizationalUnit(String a_organizationalUnit)
    {
        m_organizationalUnit = a_organizationalUnit;
    }

    public String getOrganization()
    {
        return m_organization;
    }

    public void setOrganization(String a_organization)
    {
        m_organization = a_organization;
    }

    public String getLocality()
    {
        return m_locality;
    }

    public void setLocality(String a_locality)
    {
        m_locality = a_locality;
    }

    public String getState()
    {
        return m_state;
    }

    public void setState(String a_state)
    {
        m_state = a_state;
    }

    public String getCountry()
    {
        return m_country;
    }

    public void setCountry(String a_country)
    {
        m_country = a_country;
    }
}
