/*
 * A serializable value object that locates focus by session id, tuple number and field name, plus
 * three flags passed through unchanged. FocusEvent carries two of them and ChangeEvent carries
 * one.
 */
package com.branerix.gwtui.shared.events;

import java.io.Serializable;

/**
 * Where the focus is or goes.
 */
public class FocusInfo implements Serializable
{
    /**
     * This session id is separate from the CallInfoBase session id of the event that carries this
     * object.
     */
    private String m_sessionId;
    private int m_tuple;
    private String m_field;
    /**
     * The no-argument constructor leaves all three booleans false and the tuple 0. No rule between
     * the flags is enforced here.
     */
    private boolean m_tabbing;
    private boolean m_shift;
    private boolean m_pending;

    public FocusInfo()
    {
    }

    public FocusInfo(String a_sessionId, int a_tuple, String a_field, boolean a_tabbing, boolean a_shift, boolean a_pending)
    {
        m_sessionId = a_sessionId;
        m_tuple = a_tuple;
        m_field = a_field;
        m_tabbing = a_tabbing;
        m_shift = a_shift;
        m_pending = a_pending;
    }

    public String getSessionId()
    {
        return m_sessionId;
    }

    public int getTuple()
    {
        return m_tuple;
    }

    public String getField()
    {
        return m_field;
    }

    public boolean isTabbing()
    {
        return m_tabbing;
    }

    public boolean isShift()
    {
        return m_shift;
    }

    public boolean isPending()
    {
        return m_pending;
    }
}
