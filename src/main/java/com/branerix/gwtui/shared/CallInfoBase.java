/*
 * Serializable base for the description of a call, holding a session id, window id, float flag and
 * call type. Subclasses add their own data and decide in accept how a visitor handles them.
 */
package com.branerix.gwtui.shared;

import java.io.Serializable;

public abstract class CallInfoBase implements Serializable
{
    private String m_windowId;
    private String m_sessionId;
    private boolean m_float;
    private String m_type;

    /**
     * No Args Constructor.  
     */
    @SuppressWarnings("unused")
    protected CallInfoBase() {}

    /**
     * The session id can only be set here, since it has no setter, so the no-args constructor
     * leaves it null.
     */
    public CallInfoBase(String sessionId)
    {
        this.m_sessionId = sessionId;
    }

    public String getWindowId()
    {
        return m_windowId;
    }

    public void setWindowId(String a_windowId)
    {
        this.m_windowId = a_windowId;
    }
    
    public String getSessionId()
    {
        return m_sessionId;
    }
    
    public boolean isFloat()
    {
    	return m_float;
    }
    
    /**
     * Indicates if the call originated from a float.
     * 
     */
    public void setFloat(boolean a_float)
    {
    	m_float = a_float;
    }

    public void setCallType(String a_type)
    {
        m_type = a_type;
    }

    public String getCallType()
    {
        return m_type;
    }

    /**
     * Each subclass chooses which visitor method to call for itself.
     */
    public abstract void accept(Visitor visitor);
}
