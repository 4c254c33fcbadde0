/*
 * Carries the failure of an RPC call to the browser client as plain fields: a message, extra info,
 * the server's stack trace as text, and a Reason. getMessage is overridden to return the field
 * that setMessage fills, so it reads null until that setter runs.
 */
package com.branerix.gwtui.shared;

/**
 * The failure of an RPC call, as the browser client shows it.
 */
public class ServerRPCException extends Exception
{
    private static final long serialVersionUID = 1L;

    /** Why the call failed. */
    public enum Reason
    {
        SESSION_TIMEOUT, LOST_CONNECTION, HTTP_ERROR, OTHER
    }

    private String m_message;
    private String m_info;
    private String m_serverRPCStackTrace;
    /**
     * Starts as OTHER, so a failure whose reason is never set still reads as OTHER rather than
     * null.
     */
    private Reason m_reason = Reason.OTHER;

    public ServerRPCException()
    {
    }

    @Override
    public String getMessage()
    {
        return m_message;
    }

    public void setMessage(String a_message)
    {
        m_message = a_message;
    }

    public String getInfo()
    {
        return m_info;
    }

    public void setInfo(String a_info)
    {
        m_info = a_info;
    }

    public String getServerRPCStackTrace()
    {
        return m_serverRPCStackTrace;
    }

    public void setServerRPCStackTrace(String a_stackTrace)
    {
        m_serverRPCStackTrace = a_stackTrace;
    }

    public Reason getReason()
    {
        return m_reason;
    }

    public void setReason(Reason a_reason)
    {
        m_reason = a_reason;
    }
}
