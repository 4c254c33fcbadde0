package com.branerix.gwtui.shared.events;

import com.branerix.gwtui.shared.Visitor;

/**
 * An event of an ERP session, sent by the browser client.
 */
public class PersonalizeEvent extends SimpleEvent
{
    private String m_data;

    public PersonalizeEvent()
    {
    }

    public PersonalizeEvent(String a_sessionId, String a_id, String a_data)
    {
        super(a_sessionId, a_id);
        m_data = a_data;
    }

    public String getData()
    {
        return m_data;
    }

    @Override
    public void accept(Visitor a_visitor)
    {
        a_visitor.visit(this);
    }
}
