package com.branerix.gwtui.server;

/**
 * How users of the web UI are authenticated.
 */
public enum AuthenticationType
{
    /** User and password are checked by the ERP server. */
    BACKEND,
    /** Windows integrated authentication. */
    SSO_IWA,
    /** SAML single sign-on through an identity provider. */
    SSO_ADFS;

    /**
     * @return true when the user is authenticated by a single sign-on service rather than by the
     *         ERP server.
     */
    public boolean isSecure()
    {
        return this != BACKEND;
    }
}
