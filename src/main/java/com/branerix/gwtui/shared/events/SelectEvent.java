/*
 * Carries an array of tuple numbers plus Shift and Ctrl flags under the event id of SimpleEvent.
 * accept hands the object to the visitor under its own type.
 */
package com.branerix.gwtui.shared.events;

import com.branerix.gwtui.shared.Visitor;

/**
 * An event of an ERP session, sent by the browser client.
 */
public class SelectEvent extends SimpleEvent
{
    private boolean m_shiftKey;
    private boolean m_ctrlKey;
    /**
     * The array is stored as given, not copied. AppClient.select sends a one-element array with
     * both key flags false.
     */
    private int[] m_tuples;

    public SelectEvent()
    {
    }

    public SelectEvent(String a_sessionId, String a_id, boolean a_shiftKey, boolean a_ctrlKey, int[] a_tuples)
    {
        super(a_sessionId, a_id);
        m_shiftKey = a_shiftKey;
        m_ctrlKey = a_ctrlKey;
        m_tuples = a_tuples;
    }

    public boolean isShiftKey()
    {
        return m_shiftKey;
    }

    public boolean isCtrlKey()
    {
        return m_ctrlKey;
    }

    public int[] getTuples()
    {
        return m_tuples;
    }

    @Override
    public void accept(Visitor a_visitor)
    {
        a_visitor.visit(this);
    }
}
