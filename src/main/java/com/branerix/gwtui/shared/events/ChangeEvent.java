/*
 * Pairs a changed field value (ChangeInfo) with a focus target (FocusInfo), under the event id of
 * SimpleEvent.
 */
package com.branerix.gwtui.shared.events;

import com.branerix.gwtui.shared.Visitor;

/**
 * An event of an ERP session, sent by the browser client.
 */
public class ChangeEvent extends SimpleEvent
{
    private ChangeInfo m_info;
    /**
     * This may be null: AppClient.change passes null here.
     */
    private FocusInfo m_focus;

    public ChangeEvent()
    {
    }

    public ChangeEvent(String a_sessionId, String a_id, ChangeInfo a_info, FocusInfo a_focus)
    {
        super(a_sessionId, a_id);
        m_info = a_info;
        m_focus = a_focus;
    }

    public ChangeInfo getInfo()
    {
        return m_info;
    }

    public FocusInfo getFocus()
    {
        return m_focus;
    }

    @Override
    public void accept(Visitor a_visitor)
    {
        a_visitor.visit(this);
    }
}
