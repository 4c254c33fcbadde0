package com.branerix.gwtui.server.ifs;

/**
 * A call of the IFS web service failed or its answer can't be used.
 */
public class WebserviceException extends Exception
{
    private static final long serialVersionUID = 1L;

    public WebserviceException(String a_message)
    {
        super(a_message);
    }

    public WebserviceException(String a_message, Throwable a_cause)
    {
        super(a_message, a_cause);
    }
}
