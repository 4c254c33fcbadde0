package com.branerix.gwtui.shared.answers;

import com.branerix.gwtui.shared.Visitor;

/**
 * An answer to a question of an ERP session, sent by the browser client.
 */
public class ColorPickerAnswer extends SimpleAnswer
{
    private String m_color;

    public ColorPickerAnswer()
    {
    }

    public ColorPickerAnswer(String a_sessionId, String a_color)
    {
        super(a_sessionId);
        m_color = a_color;
    }

    public String getColor()
    {
        return m_color;
    }

    @Override
    public void accept(Visitor a_visitor)
    {
        a_visitor.visit(this);
    }
}
