package com.branerix.gwtui.server.ln;

/**
 * A key store could not be read, changed or written.
 */
public class KeystoreException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public KeystoreException(String a_message)
    {
        super(a_message);
    }

    public KeystoreException(Throwable a_cause)
    {
        super(a_cause.getMessage(), a_cause);
    }
}
