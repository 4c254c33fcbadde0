package com.branerix.gwtui.server;

/**
 * A configuration file could not be read, written or understood.
 */
public class ConfigurationException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ConfigurationException(String a_message)
    {
        super(a_message);
    }

    public ConfigurationException(Throwable a_cause)
    {
        super(a_cause);
    }

    public ConfigurationException(String a_message, Throwable a_cause)
    {
        super(a_message, a_cause);
    }
}
