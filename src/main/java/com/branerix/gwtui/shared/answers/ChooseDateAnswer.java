package com.branerix.gwtui.shared.answers;

import com.branerix.gwtui.shared.Visitor;

/**
 * An answer to a question of an ERP session, sent by the browser client.
 */
public class ChooseDateAnswer extends SimpleAnswer
{
    private String m_date;

    public ChooseDateAnswer()
    {
    }

    public ChooseDateAnswer(String a_sessionId, String a_date)
    {
        super(a_sessionId);
        m_date = a_date;
    }

    public String getDate()
    {
        return m_date;
    }

    @Override
    public void accept(Visitor a_visitor)
    {
        a_visitor.visit(this);
    }
}
