/*
 * Carries a ChangeInfo under the event id of SimpleEvent. accept hands the object to the visitor
 * under its own type.
 */
package com.branerix.gwtui.shared.events;

import com.branerix.gwtui.shared.Visitor;

/**
 * An event of an ERP session, sent by the browser client.
 */
public class ZoomEvent extends SimpleEvent
{
    /**
     * This uses the same ChangeInfo type as ChangeEvent, so a tuple, field, value and date flag
     * travel with the event.
     */
    private ChangeInfo m_changeInfo;

    public ZoomEvent()
    {
    }

    public ZoomEvent(String a_sessionId, String a_id, ChangeInfo a_changeInfo)
    {
        super(a_sessionId, a_id);
        m_changeInfo = a_changeInfo;
    }

    public ChangeInfo getChangeInfo()
    {
        return m_changeInfo;
    }

    @Override
    public void accept(Visitor a_visitor)
    {
        a_visitor.visit(this);
    }
}
