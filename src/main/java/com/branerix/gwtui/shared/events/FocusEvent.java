/*
 * Holds two FocusInfo values, where focus leaves and where it goes, under the event id of
 * SimpleEvent.
 */
package com.branerix.gwtui.shared.events;

import com.branerix.gwtui.shared.Visitor;

/**
 * An event of an ERP session, sent by the browser client.
 */
public class FocusEvent extends SimpleEvent
{
    /**
     * Each FocusInfo has its own session id, independent of this event's session id. Either value
     * may be null after the no-argument constructor.
     */
    private FocusInfo m_from;
    private FocusInfo m_to;

    public FocusEvent()
    {
    }

    public FocusEvent(String a_sessionId, String a_id, FocusInfo a_from, FocusInfo a_to)
    {
        super(a_sessionId, a_id);
        m_from = a_from;
        m_to = a_to;
    }

    public FocusInfo getFrom()
    {
        return m_from;
    }

    public FocusInfo getTo()
    {
        return m_to;
    }

    @Override
    public void accept(Visitor a_visitor)
    {
        a_visitor.visit(this);
    }
}
