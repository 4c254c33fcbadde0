package com.branerix.gwtui.shared.events;

import com.branerix.gwtui.shared.Visitor;

/**
 * An event of an ERP session, sent by the browser client.
 */
public class ScrollEvent extends SimpleEvent
{
    private int m_times;

    public ScrollEvent()
    {
    }

    public ScrollEvent(String a_sessionId, String a_id, int a_times)
    {
        super(a_sessionId, a_id);
        m_times = a_times;
    }

    public int getTimes()
    {
        return m_times;
    }

    @Override
    public void accept(Visitor a_visitor)
    {
        a_visitor.visit(this);
    }
}
