/*
 * Holds a session id, passed to the base class, along with a session code and its argument list.
 * accept always throws UnsupportedOperationException, so this call cannot be dispatched through a
 * Visitor.
 */
package com.branerix.gwtui.shared;

import java.util.ArrayList;

/**
 * The browser client asks to start a session by its code.
 */
public class GetFormFieldDataCallInfo extends CallInfoBase
{
    private String m_sessionCode;
    private ArrayList<String> m_arguments;

    public GetFormFieldDataCallInfo()
    {
    }

    public GetFormFieldDataCallInfo(String a_sessionId, String a_sessionCode, ArrayList<String> a_arguments)
    {
        super(a_sessionId);
        m_sessionCode = a_sessionCode;
        // The list is stored as passed, not copied, and may be null.
        m_arguments = a_arguments;
    }

    public String getSessionCode()
    {
        return m_sessionCode;
    }

    public ArrayList<String> getArguments()
    {
        return m_arguments;
    }

    @Override
    public void accept(Visitor a_visitor)
    {
        throw new UnsupportedOperationException("Not a call for an ERP session");
    }
}
