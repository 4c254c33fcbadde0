package com.branerix.gwtui.shared;

/**
 * An error whose message is meant for the user as it is.
 */
public class MessageException extends Exception
{
    private static final long serialVersionUID = 1L;

    public MessageException()
    {
    }

    public MessageException(String a_message)
    {
        super(a_message);
    }
}
