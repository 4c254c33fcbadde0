/*
 * Carries a label code, which also serves as the exception message, together with the arguments
 * for that label's text.
 */
package com.branerix.gwtui.server;

/**
 * A login that failed, with the label of its message and the label's arguments.
 */
public class LoginException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final String m_labelCode;
    private final Object[] m_arguments;

    public LoginException(String a_labelCode, Object... a_arguments)
    {
        super(a_labelCode);
        m_labelCode = a_labelCode;
        // The arguments array is kept as given, not copied; a call with no arguments stores an
        // empty array.
        m_arguments = a_arguments;
    }

    public LoginException(Throwable a_cause, String a_labelCode, Object... a_arguments)
    {
        // The cause keeps the underlying failure next to the label.
        super(a_labelCode, a_cause);
        m_labelCode = a_labelCode;
        m_arguments = a_arguments;
    }

    public String getLabelCode()
    {
        return m_labelCode;
    }

    public Object[] getArguments()
    {
        return m_arguments;
    }
}
