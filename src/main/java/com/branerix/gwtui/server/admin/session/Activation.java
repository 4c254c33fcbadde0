package com.branerix.gwtui.server.admin.session;

/**
 * How the web UI starts an ERP session on the ERP server.
 */
public enum Activation
{
    rexec, baanlogin, baanlogin_ssl;

    /**
     * @return true when the activation is fit for users who signed on elsewhere (single sign-on)
     */
    public boolean isSecure()
    {
        return this == baanlogin_ssl;
    }

    /**
     * @return the value that stands for this activation in a list box
     */
    public int enumValue()
    {
        return ordinal() + 1;
    }
}
