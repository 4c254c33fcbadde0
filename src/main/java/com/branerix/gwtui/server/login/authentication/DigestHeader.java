/*
 * Immutable holder of one Digest challenge's realm, nonce, opaque and qop; DigestingAuthenticator
 * writes these into the WWW-Authenticate header and checks a client's Authorization reply against
 * them.
 */
package com.branerix.gwtui.server.login.authentication;

/**
 * The parameters of an HTTP Digest challenge (RFC 2617).
 */
public class DigestHeader
{
    private final String m_realm;
    private final String m_nonce;
    private final String m_opaque;
    private final String m_qop;

    public DigestHeader(String a_realm, String a_nonce, String a_opaque, String a_qop)
    {
        m_realm = a_realm;
        m_nonce = a_nonce;
        m_opaque = a_opaque;
        m_qop = a_qop;
    }

    public String getRealm()
    {
        return m_realm;
    }

    public String getNonce()
    {
        return m_nonce;
    }

    public String getOpaque()
    {
        return m_opaque;
    }

    public String getQop()
    {
        return m_qop;
    }
}
