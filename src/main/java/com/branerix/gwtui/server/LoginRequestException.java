package com.branerix.gwtui.server;

/**
 * A login that failed because the request asked for something the configuration doesn't have.
 */
public class LoginRequestException extends LoginException
{
    private static final long serialVersionUID = 1L;

    public LoginRequestException(String a_labelCode, Object... a_arguments)
    {
        super(a_labelCode, a_arguments);
    }
}
