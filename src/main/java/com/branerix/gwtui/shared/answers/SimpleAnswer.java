package com.branerix.gwtui.shared.answers;

import com.branerix.gwtui.shared.CallInfoBase;
import com.branerix.gwtui.shared.Visitor;

/**
 * An answer to a question of an ERP session, sent by the browser client.
 */
public class SimpleAnswer extends CallInfoBase
{

    public SimpleAnswer()
    {
    }

    public SimpleAnswer(String a_sessionId)
    {
        super(a_sessionId);
    }

    @Override
    public void accept(Visitor a_visitor)
    {
        a_visitor.visit(this);
    }
}
