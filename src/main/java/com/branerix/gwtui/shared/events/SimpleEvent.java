package com.branerix.gwtui.shared.events;

import com.branerix.gwtui.shared.CallInfoBase;
import com.branerix.gwtui.shared.Visitor;

/**
 * An event of an ERP session, sent by the browser client.
 */
public class SimpleEvent extends CallInfoBase
{
    private String m_id;

    public SimpleEvent()
    {
    }

    public SimpleEvent(String a_sessionId, String a_id)
    {
        super(a_sessionId);
        m_id = a_id;
    }

    public String getId()
    {
        return m_id;
    }

    @Override
    public void accept(Visitor a_visitor)
    {
        a_visitor.visit(this);
    }
}
