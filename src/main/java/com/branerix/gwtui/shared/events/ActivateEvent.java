package com.branerix.gwtui.shared.events;

import com.branerix.gwtui.shared.Visitor;

/**
 * An event of an ERP session, sent by the browser client.
 */
public class ActivateEvent extends SimpleEvent
{

    public ActivateEvent()
    {
    }

    public ActivateEvent(String a_sessionId, String a_id)
    {
        super(a_sessionId, a_id);
    }

    @Override
    public void accept(Visitor a_visitor)
    {
        a_visitor.visit(this);
    }
}
