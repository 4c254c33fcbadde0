/*
 * Adds a count of lines and a count of tuples to a SimpleEvent. The constructor sets both and the
 * getters return them unchanged.
 */
package com.branerix.gwtui.shared.events;

import com.branerix.gwtui.shared.Visitor;

/**
 * An event of an ERP session, sent by the browser client.
 */
public class ResizeEvent extends SimpleEvent
{
    /**
     * Both counts are 0 after the no-argument constructor. No relation between them is checked
     * here.
     */
    private int m_lines;
    private int m_tuples;

    public ResizeEvent()
    {
    }

    public ResizeEvent(String a_sessionId, String a_id, int a_lines, int a_tuples)
    {
        super(a_sessionId, a_id);
        m_lines = a_lines;
        m_tuples = a_tuples;
    }

    public int getLines()
    {
        return m_lines;
    }

    public int getTuples()
    {
        return m_tuples;
    }

    @Override
    public void accept(Visitor a_visitor)
    {
        a_visitor.visit(this);
    }
}
