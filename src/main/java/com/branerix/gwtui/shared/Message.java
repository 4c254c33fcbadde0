/*
 * Holds one message for the browser client: a severity, its text, a code and the code of the
 * session it belongs to. Each value is set and read through plain accessors, and the class is
 * Serializable so it can travel in an RPC reply.
 */
package com.branerix.gwtui.shared;

import java.io.Serializable;

/**
 * A message that the browser client shows.
 */
public class Message implements Serializable
{
    /**
     * Null until setSeverity is called, because no default level is chosen.
     */
    private Severity m_severity;
    private String m_text;
    private String m_code;
    private String m_sessionCode;

    public Severity getSeverity()
    {
        return m_severity;
    }

    public void setSeverity(Severity a_severity)
    {
        m_severity = a_severity;
    }

    public String getText()
    {
        return m_text;
    }

    public void setText(String a_text)
    {
        m_text = a_text;
    }

    public String getCode()
    {
        return m_code;
    }

    public void setCode(String a_code)
    {
        m_code = a_code;
    }

    public String getSessionCode()
    {
        return m_sessionCode;
    }

    public void setSessionCode(String a_sessionCode)
    {
        m_sessionCode = a_sessionCode;
    }

    public enum Severity
    {
        ERROR, WARNING, INFO
    }
}
